/*
 * Builds the JSON body of a corp text message. toDict wraps content into a nested text object,
 * drops content and adds agentid, and toJson serialises that dictionary with text kept as raw
 * JSON.
 */
package WeiXin.Corp.Message;

import ObsaLin.Core.DictionaryExtend;

import com.google.gson.JsonPrimitive;

import WeiXin.Corp.MessageHelper;

import java.util.Collections;

import javax.servlet.jsp.PageContext;

public class TextMessage extends MessageHelper {
    public TextMessage(PageContext pageContext) {
        super(pageContext);
    }

    public String touser = "";// 成员ID列表，多个接收者用‘|’分隔
    public String toparty = "";// 部门ID列表，多个接收者用‘|’分隔
    public String totag = "";// 标签ID列表，多个接收者用‘|’分隔
    public String msgtype = "text";// 消息类型，此时固定为：text
    public String text = "";// 消息内容（由content生成的JSON）
    public String safe = "0";// 表示是否是保密消息，0表示否，1表示是，默认0
    /**
     * Plain message text; it appears in the output only inside text.
     */
    public String content = "";

    public DictionaryExtend toDict() throws Exception {
        // JsonPrimitive quotes and escapes the content, so He said "hi" becomes {"content":"He
        // said \"hi\""}.
        text = "{\"content\":" + new JsonPrimitive(this.content) + "}";
        return new DictionaryExtend().keyvalue(this).remove("content").keyvalue("agentid", agentid);
    }

    /** 发送的消息体（text 为 Json 对象） */
    @Override
    public String toJson() {
        try {
            return toDict().toJson(Collections.singletonList("text"));
        } catch (Exception ex) {
            // toJson declares no checked exception, so a failure in toDict is rethrown unchecked.
            throw new IllegalStateException(ex);
        }
    }
}
