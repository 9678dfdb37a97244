/*
 * Writes script elements to a JSP writer that call methods of a popuplayer object in the parent
 * window, or in the current one on request, to open dialogs, show messages, reload frames or close
 * the popup. String arguments pass through jsText before being placed in JavaScript string
 * literals, while sizes and option JSON go in as given. showIframe, showSucceed and showDisabled
 * close the writer after writing, so each has to be the last output.
 */
package ObsaLin.Core;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspWriter;

/**
 * 弹窗助手
 */
public class PoPupHelper {
    private JspWriter out;
    public static PoPupHelper popuplayer;
    public PoPupHelper(JspWriter out) {
        this.out = out;
    }
    public static PoPupHelper adapter(JspWriter out) {
        // Each writer gets its own helper.
        return new PoPupHelper(out);
    }
    public void write(String matter){
        write(matter,false);
    }
    /**
     * matter is inserted as raw script, so it must already be escaped; the guard skips the call
     * when the target window has no popuplayer.
     */
    public void write(String matter,boolean iscurrent){
        try {
            if(iscurrent){
                out.print("<script type=\"text/javascript\">if(window.popuplayer) { popuplayer."+matter+"; }</script>");
            }else{
                out.print("<script type=\"text/javascript\">if(parent.popuplayer) { parent.popuplayer."+matter+"; }</script>");
            }
        } catch (Exception ex) {
            // Write failures are logged, not thrown, so callers get no error.
            Logger.getLogger(PoPupHelper.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    private static String jsText(String s){
        String v=String.valueOf(s);
        StringBuilder sb=new StringBuilder(v.length()+16);
        for(int i=0;i<v.length();i++){
            char c=v.charAt(i);
            if(c=='\\'){
                sb.append("\\\\");
            }else if(c=='\''){
                sb.append("\\'");
            }else if(c=='"'){
                sb.append("\\\"");
            }else if(c=='<'||c=='>'||c=='&'||c<0x20||c==0x2028||c==0x2029){
                sb.append(String.format("\\u%04x",(int)c));
            }else{
                sb.append(c);
            }
        }
        return sb.toString();
    }
    public void display(String html,String title,int width,int height) {
        write("display(\""+jsText(html)+"\", '"+jsText(title)+"', {width: "+width+", height: "+height+"});");
    }
    public void showIframe(String src,String title,int width,int height) throws IOException {
        write("showIframe(\""+jsText(src)+"\", '"+jsText(title)+"', {width: "+width+", height: "+height+"});");
        // Closing the writer ends the page output, so later writes on it fail.
        out.close();
    }
    public void showHtml(String html){
        showHtml(html, new DictionaryExtend().keyvalue("width", 300).keyvalue("height", 40));
    }
    public void showHtml(String html,int width,int height){
        showHtml(html, new DictionaryExtend().keyvalue("width", width).keyvalue("height", height));
    }
    public void showHtml(String html,DictionaryExtend options){
        write("showHtml('"+jsText("<div style=\"margin-top:8px;\">"+html+"</div>")+"','信息提示',"+options.toJson()+")");
    }
    public void showSucceed() throws IOException {
        showHtml("<div class=\"infowrap\">操作成功！</div>",200,60);
        out.close();
    }
    public void showError(String html){
        // The width is 15 per character of the markup, clamped to 300–400: 10 characters give 150,
        // raised to 300, and 30 give 450, cut to 400.
        int width=html.length()*15;
        if(width<300) width=300;
        if(width>400) width=400;
        showError(html, new DictionaryExtend().keyvalue("width", width).keyvalue("height", 60));
    }
    public void showError(String html,DictionaryExtend options){
        write("showError('"+jsText("<div style=\"margin-top:8px;\">"+html+"</div>")+"',"+options.toJson()+")");
    }
    public void showRsscode(String rsscode) throws Exception {
        alert("错误码是："+rsscode);
    }
    public void alert(String msg) throws Exception {
        // Calls alert directly, so it works without a popuplayer.
        out.print("<script type=\"text/javascript\">alert('"+jsText(msg)+"')</script>");
    }
    public void showDisabled(String msg) throws IOException {
        showError("<div class=\"infowrap\">操作失败："+msg+"状态下不允许进行此操作！</div>");
        out.close();
    }
    public void showDisabled() throws IOException {
        showDisabled("此");
    }
    public void topreload() throws IOException {
        out.print("<script type=\"text/javascript\">top.location.reload();</script>");
    }
    public void iframereload() throws IOException {
        iframereload("workspace");
    }
    public void iframereload(String winname) throws IOException {
        // Looks up the named top-level frame and uses the first frame when none has that name.
        out.print("<script type=\"text/javascript\">var ifr = top.window.frames['"+jsText(winname)+"']||top.window.frames[0]; var win=ifr.window || ifr.contentWindow;win.location.reload();</script>");
    }
    public void close(){
        // Closes the popup layer in the parent window, not the writer.
        write("close()");
    }
}
