/*
 * Abstract sender whose send builds a GET URL with the plain password and UTF-8 encoded text,
 * followed by the sign in brackets.
 */
package ObsaLin.Sms;

import java.net.URLEncoder;

public abstract class CnSms extends SmsExtend
{

    public CnSms(String account,String pwd){
        super(account,pwd);
    }

    @Override
    public String send() throws Exception
    {
        this.url="http://api.cnsms.cn/?ac=send&uid="+this.account+"&pwd="+this.pwd+"&mobile="+this.telphone+"&content="+URLEncoder.encode(this.matter+"【"+this.sign+"】","utf-8");
        return super.send();
    }

    @Override
    public String QueryBalance()
    {
        // QueryBalance and Receive do not set url, so they fetch whatever url last held.
        return super.QueryBalance();
    }

    @Override
    public String Receive()
    {
        return super.Receive();
    }
}
