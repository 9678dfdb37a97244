/*
 * After the base request handling, sorts the parameters, rejects a failed signature check with
 * code 999, keeps the last URI segment as prefix, and prepares rsswhere and rssfield when present.
 */
package ObsaLin.Core;

public class RssRequestHelper extends ServletRequestHelper{
    public String prefix;

    @Override
    protected void request(HttpRequestHelper req) throws Exception {
        super.request(req);
        req.sort();
        if(!req.signverify()){throw new Exception("999");}
        prefix=req.request.getRequestURI();
        // /app/user.list gives user.list.
        prefix=prefix.substring(prefix.lastIndexOf("/")+1);
        if(req.has("rsswhere")){req.getRssWhere();}
        if(req.has("rssfield")){req.rssfield=req.get("rssfield").replaceAll("\\s", "");}
    }
}
