/*
 * Builds an SMS sender from a provider name and credentials. When given a context or a request, it
 * reads these from servlet init parameters.
 */
package ObsaLin.Sms;

import ObsaLin.Core.HttpRequestHelper;

import javax.servlet.ServletContext;

public class SmsFactory
{
    public static SmsExtend get(ServletContext servletContext){
        SmsExtend sms=get(servletContext.getInitParameter("rss_sms_provider")
            ,servletContext.getInitParameter("rss_sms_account")
            ,servletContext.getInitParameter("rss_sms_pwd")
        );
        // Replaces the default sign name. A missing parameter leaves sign null.
        sms.sign=servletContext.getInitParameter("rss_sms_sign");
        return sms;
    }

    public static SmsExtend get(HttpRequestHelper req){
        return get(req.servletContext);
    }

    public static SmsExtend get(String provider,String account,String pwd){
        SmsExtend sms=new InoLinkCom(account,pwd);
        // Unknown names keep the InoLinkCom default, and a null provider makes the switch throw
        // NullPointerException.
        switch(provider){
            case"inolinkcom":sms=new InoLinkCom(account,pwd);break;
            case"bamikeji":sms=new BaMiKeJi(account,pwd);break;
            case"ali":sms=new AliSms(account,pwd);break;
        }
        return sms;
    }
}
