/*
 * Sends HTML mail over SMTP and loads a POP3 inbox into the inherited RssTable rows, one row per
 * message. The constructors store the account and password, and the three-argument form also sets
 * the SMTP host and builds a MimeMessage. Each constructor then runs hostparse, which derives the
 * POP3 host, port and SSL flag from the account's domain. Send reads the public to, title and
 * matter fields and adds SSL settings to the shared prop before sending. Receive adds POP3
 * settings to the same prop, fills the count fields and rows, and then calls the empty onReceive
 * hook, as Send calls onSend.
 */
package ObsaLin.Core;

import com.sun.mail.util.MailSSLSocketFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 *  邮件类
 */
public class MailExtend extends RssTable{
    /**
     * popport stays 110 unless hostparse picks 995 for the QQ domains; Receive() passes it, with
     * isssl, to the two-argument Receive.
     */
    private String account,pwd,popport="110";
    private boolean isssl=false;
    /**
     * to is a comma-separated recipient list; Send puts placeholder text into title and matter
     * when they are empty, and encoding applies to the subject only.
     */
    public String pophost,encoding = "utf-8",to="",title="",matter="";
    /**
     * This instance's own settings, over the JVM-wide system properties as defaults, so the SMTP and
     * POP3 settings written here stay with this instance.
     */
    Properties prop = new Properties(System.getProperties());
    /**
     * Built by the three-argument constructor; the two-argument constructor leaves it null until
     * the first Send.
     */
    MimeMessage message;
    public MailExtend(String account,String pwd){
        this.account=account;
        this.pwd=pwd;
        hostparse();
    }
    public MailExtend(HttpRequestHelper req) throws Exception {
        this(req.getParams("rss_mail_smtp"), req.getParams("rss_mail_account"), req.getParams("rss_mail_pwd"));
    }
    public MailExtend(String smtphost,String account,String pwd) throws Exception {
        this.account=account.trim();
        this.pwd=pwd;
        prop.setProperty("mail.smtp.host", smtphost);
        // Only this SMTP host turns SSL on here; hostparse runs afterwards and can also set isssl
        // to true from the account domain, but nothing sets it back to false.
        switch(smtphost){
            case "smtp.exmail.qq.com":isssl=true;break;
        }
        Session mailSession = Session.getInstance(prop);
        message = new MimeMessage(mailSession);
        message.setFrom(new InternetAddress(this.account));
        hostparse();
    }
    private void hostparse(){
        String domain=account.substring(account.indexOf("@")+1);
        switch(domain){
            case "qq.com":pophost="pop.qq.com";isssl=true;popport="995";break;
            case "exmail.qq.com":pophost="pop.exmail.qq.com";isssl=true;popport="995";break;
            case "163.com":pophost="pop.163.com";break;
            default:pophost="pop."+domain;break;
        }
    }
    public void Send() throws Exception{
        if(to.isEmpty()){
            // A missing recipient list is reported as code 219 in the exception message.
            throw new Exception("219");
        }
        if(title.isEmpty()){
            title="无主题";
        }
        if(matter.isEmpty()){
            matter="无内容";
        }
        // The SSL settings are written into this instance's properties only once isssl is true.
        if(isssl){
            prop.setProperty("mail.smtp.port","465");
            prop.setProperty("mail.smtp.auth", "true");
            MailSSLSocketFactory sf = new MailSSLSocketFactory();
            prop.put("mail.smtp.ssl.enable", "true");
            prop.put("mail.smtp.ssl.socketFactory", sf);
        }
        //支持多个收件人
        String[] additem = to.split(",");
        Address[] addlist = new Address[additem.length];
        for(int i=0;i<additem.length;i++){
            addlist[i]= new InternetAddress(additem[i]);
        }
        // The two-argument constructor makes no message: it is made here, from this account, and
        // sent through the mail.smtp.host setting.
        if(message==null){
            message = new MimeMessage(Session.getInstance(prop));
            message.setFrom(new InternetAddress(account));
        }
        // setRecipients replaces the recipients of an earlier Send on this instance.
        message.setRecipients(Message.RecipientType.TO, addlist);
        message.setSubject(title, encoding);
        // The body is declared as utf-8 HTML whatever the encoding field holds.
        message.setContent(matter, "text/html;charset=utf-8");
        // 发送邮件
        Transport.send(message, account, pwd);
        onSend();
    }
    public void onSend(){
        
    }
    public int unreadCount=0;
    public int deletedCount=0;
    public int newCount=0;
    /**
     * 收件箱
     * @throws Exception 
     */
    public void Receive() throws Exception{
        Receive(isssl,popport);
    }
    /**
     * 收信箱
     * @param ssl
     * @param port
     * @throws Exception 
     */
    public void Receive(boolean ssl,String port) throws Exception{
        // The column order matches the order in which setRows adds values to each row.
        setHeader("title","from","body","senddt");
        // 1. 连接邮件服务器的参数配置 创建参数配置
        prop.setProperty("mail.pop3.host", pophost);// 设置连接邮件服务器的参数配置
        prop.setProperty("mail.pop3.ssl.enable",ssl?"true":"false");
        prop.setProperty("mail.store.protocol", "pop3");
        prop.setProperty("mail.pop3.port", port);
        // 2. 创建Session实例对象
        Session session = Session.getInstance(prop);
        Store store = session.getStore("pop3");
        store.connect(account, pwd);// 连接邮箱，输入邮箱用户名、密码
        try{
            // 邮件文件夹
            Folder folder = store.getFolder("INBOX");
            folder.open(Folder.READ_ONLY);// 获得收件箱
            unreadCount=folder.getUnreadMessageCount();
            deletedCount=folder.getDeletedMessageCount();
            newCount=folder.getNewMessageCount();
            rowscount=folder.getMessageCount();
            // Message contents are read while the folder is open, so setRows has to run before
            // folder.close.
            setRows(folder.getMessages());
            folder.close(true);
        }finally{
            // If any folder step throws, the store is still closed and onReceive is skipped.
            store.close();
        }
        onReceive();
    }
    public void setRows(Message... messages) throws Exception{
        if(messages!=null){
            for (Message msg : messages) {
                ArrayList<String> row = new ArrayList<>();
                row.add(msg.getSubject());
                row.add(parseAddr(msg.getFrom()));
                StringBuffer content = new StringBuffer();
                parseBody(msg, content);
                row.add(content.toString());
                Date date=msg.getSentDate();
                // With no sent date, senddt is empty.
                row.add(date == null ? "" : String.valueOf(date.getTime()));
                addRow(row);
            }
        }
    }
    public void parseBody(Part part, StringBuffer content) throws Exception
    {
        int partCount;
        // A text part whose content type contains name after its first character, such as
        // text/plain; name="a.txt", counts as an attachment and is skipped; parts that are not
        // text, message or multipart add nothing.
        boolean isContainTextAttach=part.getContentType().indexOf("name") > 0;
        if (part.isMimeType("text/*") && !isContainTextAttach)
        content.append(part.getContent().toString());
        else if (part.isMimeType("message/rfc822"))
        parseBody((Part) part.getContent(), content);
        else if (part.isMimeType("multipart/*"))
        {
            // Parts are walked in order, so a multipart/alternative holding plain and HTML copies
            // appends both texts.
            Multipart multipart = (Multipart) part.getContent();
            partCount = multipart.getCount();
            for (int i = 0; i < partCount; i++)
            {
                BodyPart bodyPart = multipart.getBodyPart(i);
                parseBody(bodyPart, content);
            }
        }
    }
    public String parseAddr(Address[] addrs)
    {
        ArrayList<String> list = new ArrayList<>();
        // Each address's "name <" prefix is removed.
        for (Address addr : addrs == null ? new Address[0] : addrs)
        list.add(addr.toString().replaceFirst("[^<]+<", ""));
        return String.join(",", list).replaceAll(">", "");
    }
    public void onReceive(){
    }
}
