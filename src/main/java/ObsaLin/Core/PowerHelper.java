/*
 * Stores a permission set as a bit string in which the bit for offset k is set when k is granted.
 * That string is saved as comma-separated decimal values of consecutive 53-bit chunks. request
 * turns an offset list into that form, getpowerlist expands it back to bits, and verify checks one
 * offset.
 */
package ObsaLin.Core;

/**
 * 权限系统帮助类
 *
 * 权限码的生成，申请，审核
 */
public class PowerHelper {
    public static long authorization=0;
    public static String getpowerlist(String decpower){
        // An empty string gives the single value 0, while an empty array gives an empty string.
        return decpower.isEmpty()?"0":getpowerlist(decpower.split(","));
    }
    public static String getpowerlist(String[] decpower){
        int len=decpower.length;
        String powerlist="";
        for(int i=0;i<len;i++){
            // 每段十进制值展开为53位二进制
            powerlist+=StringExtend.PadLeft(Long.toBinaryString(Long.parseLong(decpower[i])), 53);
        }
        return powerlist;
    }
    /**
     * 验证权限列表是否有指定的偏移量
     * @param offset 偏移量
     * @param powerlist 权限列表
     * @return Boolean
     */
    public static boolean verify(int offset,String powerlist){
        return verify(offset,powerlist.isEmpty()?new String[0]:powerlist.split(","));
    }
    /**
     * 验证权限列表是否有指定的偏移量
     * @param offset 偏移量
     * @param powerlist 权限列表
     * @return Boolean
     */
    public static boolean verify(int offset,String[] powerlist){
        String power="1"+getpowerlist(powerlist);
        // The leading 1 makes offset 0 always pass and shifts the rest, so offset k reads bit k-1
        // of the list, the same bit request sets for k; request("3") sets index 2, and verify(3,
        // ...) reads power index 3.
        return offset>=0&&offset<power.length()&&power.charAt(offset)=='1';
    }
    /**
     * 产生十进制权限序列值
     * @param offsets 权限偏移量
     * @return powerlist
     */
    public static String request(String offsets){
        String[] power=offsets.split(",");
        String powerlist="0";
        int idx=0;
        for(String key:power){
            idx=Integer.parseInt(key)-1;
            powerlist=StringExtend.PadRight(powerlist,idx+1);
            powerlist=powerlist.substring(0,idx)+1+powerlist.substring(idx+1);
        }
        return getDecimal(powerlist);
    }
    public static String getDecimal(String powerlist){
        // The length is rounded up to whole 53-bit chunks, so 3 bits make one chunk and 54 make
        // two; each chunk is parsed in base 2, so the padding may contain only 0s and 1s.
        int len=(int)(Math.ceil(powerlist.length()*1.0/53)*53);
        powerlist=StringExtend.PadRight(powerlist, len);
        len/=53;
        String[] power=new String[len];
        for(int i=0;i<len;i++){
            power[i]=Long.parseLong(powerlist.substring(i*53,(i+1)*53),2)+"";
        }
        return String.join(",",power);
    }
}
