/*
 * Sends SMS with one GET request, with the sign in brackets after the text, and returns only the
 * code field of the JSON reply.
 */
package ObsaLin.Sms;

import ObsaLin.Core.DictionaryExtend;
import ObsaLin.Core.Encrypt;

import java.net.URLEncoder;

public class BaMiKeJi extends SmsExtend
{
    public BaMiKeJi(String account,String pwd){
        super(account,pwd);
        // The password is hashed once here, so every later URL carries this Encrypt.Md532 digest
        // instead of the plain password.
        this.pwd= Encrypt.Md532(this.pwd);
    }

    @Override
    public String send() throws Exception
    {
        this.url="http://sms.bamikeji.com:8890/mtPort/mt/normal/send?uid="+this.account+"&passwd="+this.pwd+"&phonelist="+this.telphone+"&content="+ URLEncoder.encode(this.matter+"【"+this.sign+"】", "utf-8");
        return new DictionaryExtend().parseJson(super.send()).get("code");
    }

    @Override
    public String QueryBalance()
    {
        this.url="http://sms.bamikeji.com:8890/mtPort/account/info?uid="+this.account+"&passwd="+this.pwd;
        return super.QueryBalance();
    }

}
