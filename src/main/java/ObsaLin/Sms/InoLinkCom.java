/*
 * Sends SMS by GET with GB2312-encoded text and an empty SendTime. Any reply containing "-" is
 * treated as a failure.
 */
package ObsaLin.Sms;

import java.net.URLEncoder;

public class InoLinkCom extends SmsExtend
{

    public InoLinkCom(String account,String pwd){
        super(account,pwd);
    }

    @Override
    public String send() throws Exception
    {
        this.url="http://inolink.com/ws/BatchSend2.aspx?CorpID="+this.account+"&Pwd="+this.pwd+"&Mobile="+this.telphone+"&Content="+URLEncoder.encode(this.matter+"【"+this.sign+"】","gb2312")+"&SendTime=";
        String code=super.send();
        // A reply such as "-3" makes sendtrows throw "118", while a reply such as "1" is returned
        // unchanged.
        if(code.contains("-")){
            sendtrows();
        }
        return code;
    }

    @Override
    public String QueryBalance()
    {
        this.url="http://inolink.com/WS/SelSum.aspx?CorpID="+this.account+"&Pwd="+this.pwd;
        return super.QueryBalance();
    }

    @Override
    public String Receive(){
        this.url="http://inolink.com/ws/Get.aspx?CorpID="+this.account+"&Pwd="+this.pwd;
        return super.Receive();
    }

}
