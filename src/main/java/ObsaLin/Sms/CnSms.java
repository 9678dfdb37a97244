package ObsaLin.Sms;

public abstract class CnSms extends SmsExtend
{

    public CnSms(String account,String pwd){
        super(account,pwd);
    }

    @Override
    public String send() throws Exception
    {
        this.url="http://api.cnsms.cn/?ac=send&uid="+this.account+"&pwd="+this.pwd+"&mobile="+this.telphone+"&content="+this.matter+"【"+this.sign+"】";
        return super.send();
    }

    @Override
    public String QueryBalance()
    {
        return super.QueryBalance();
    }

    @Override
    public String Receive()
    {
        return super.Receive();
    }
}
