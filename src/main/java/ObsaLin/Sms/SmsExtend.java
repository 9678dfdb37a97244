/*
 * Base for SMS senders: subclasses put a provider URL in url and then call up to send,
 * QueryBalance or Receive, each of which is a plain GET on it.
 */
package ObsaLin.Sms;

import ObsaLin.Core.Encrypt;
import ObsaLin.Core.HttpExtend;
import ObsaLin.Core.HttpRequestHelper;

import java.security.SecureRandom;

public abstract class SmsExtend
{
    protected String account;
    protected String pwd;

    public SmsExtend(String account,String pwd){
        this.account=account;
        this.pwd=pwd;
    }

    public String url;
    public String matter;
    public String telphone;
    public String sign="示例公司";
    public String templateid="";

    /**
     * 发送短信
     * @return 服务商返回结果
     */
    public String send() throws Exception
    {
        // telphone and matter start as null, so calling send without setting them throws
        // NullPointerException. Empty values throw "101" and "119" instead.
        if(this.telphone.isEmpty()){
            throw new Exception("101");
        }
        if(this.matter.isEmpty()){
            throw new Exception("119");
        }
        return HttpExtend.Get(this.url);
    }
    /**
     * 发送失败时抛出异常
     */
    public void sendtrows() throws Exception
    {
        throw new Exception("118");
    }

    /**
     * 查询账户余额
     */
    public String QueryBalance(){
        return HttpExtend.Get(this.url);
    }

    /**
     * 接收短信
     */
    public String Receive(){
        return HttpExtend.Get(this.url);
    }

    /**
     * 生成6位验证码
     */
    public String makemember(){
        // The value is zero-padded to six digits, so 42 becomes "000042".
        return String.format("%06d",new SecureRandom().nextInt(1000000));
    }

    public static void verify(HttpRequestHelper request) throws Exception{
        // The token must equal the Encrypt.Md532 digest of the code, the account and the request's
        // rssprikey, joined in that order. Otherwise "998" is thrown.
        if(!request.get("smstoken").equals(Encrypt.Md532(request.get("smscode")+request.get("account")+request.rssprikey)))
            throw new Exception("998");
    }

    public String resetPwd() throws Exception{
        String randpwd = makemember();
        this.matter = "您的新密码是：" + randpwd;
        send();
        return randpwd;
    }

}
