/*
 * Posts this helper's own data as JSON to the message send API.
 */
package WeiXin.Corp;

import ObsaLin.Core.HttpExtend;
import ObsaLin.Core.HttpRequestHelper;

import javax.servlet.jsp.PageContext;

public class MessageHelper extends HttpRequestHelper
{
    public String agentid=this.getParams("corp_agentid");
    public String accesstoken;

    public MessageHelper(PageContext pageContext){
        super(pageContext);
    }

    public String send(){
        // accesstoken must be set first, or the URL carries the text null.
        return HttpExtend.Post("https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token="+ accesstoken,toJson());
    }
}
