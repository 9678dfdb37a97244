/*
 * Sends SMS through a signed GET API. The constructor fills params with fixed request fields, and
 * send adds the recipient, sign name, template and template parameters. sign then hashes the
 * sorted query, and SmsExtend.send fetches the resulting URL. Balance and receive calls reuse
 * InoLinkCom's endpoints.
 */
package ObsaLin.Sms;

import ObsaLin.Core.DictionaryExtend;
import ObsaLin.Core.Encrypt;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;

public class AliSms extends SmsExtend
{
    public AliSms(String account,String pwd){
        super(account,pwd);
        // The formatter is pinned to UTC. Nonce and timestamp are taken when the object is built,
        // not when it sends.
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(new SimpleTimeZone(0,"GMT"));

        params
            .keyvalue("SignatureMethod","HMAC-SHA1")
            .keyvalue("SignatureNonce",System.currentTimeMillis())
            .keyvalue("SignatureVersion","1.0")
            .keyvalue("AccessKeyId",this.account)
            .keyvalue("Format","JSON")
            .keyvalue("RegionId","cn-hangzhou")
            .keyvalue("Action","SendSms")
            .keyvalue("Version","2017-05-25")
            .keyvalue("SmsUpExtendCode","")
            .keyvalue("Timestamp",sdf.format(Calendar.getInstance().getTime()))
            ;
    }

    public DictionaryExtend params=new DictionaryExtend();

    private void sign() throws Exception{
        // The HMAC covers the query in sorted key order, keyed with the secret plus "&". Signature
        // is added afterwards, so it is not part of its own input.
        params.sort();
        params.keyvalue("Signature",
                Encrypt.hmacsha1("GET&%2F&"+ URLEncoder.encode(params.toQueryUtf8(), "utf-8"),this.pwd+"&"));
    }

    @Override
    public String send() throws Exception
    {
        params.keyvalue("PhoneNumbers",this.telphone)
            .keyvalue("SignName",this.sign)
            .keyvalue("TemplateCode",this.templateid)
            .keyvalue("TemplateParam",this.matter);
        // Signing must follow the last field that is set, or that field would fall outside the
        // signature.
        sign();
        this.url="http://dysmsapi.aliyuncs.com/?"+params.toQueryUtf8();
        return super.send();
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
