/*
 * Builds an equal-payment loan schedule and reports each monthly period through onInstalment,
 * whose body is empty here. Amounts are rounded to cents as they are computed.
 */
package ObsaLin.Core;

import java.util.Calendar;

/**
 * 还款方式工具类
 */
public class RepayMentMethod {

    double jine, nianlilv, qixian, qishiri;

    /**
     * 参数，借款金额,年利率,期限,起始日
     * @param jine 借款金额
     * @param nianlilv 年利率
     * @param qixian 期限
     * @param qishiri 起始日
     */
    public RepayMentMethod(double jine, double nianlilv, double qixian, double qishiri) {
        this.jine = jine;
        this.nianlilv = nianlilv;
        this.qixian = qixian;
        this.qishiri = qishiri;
    }

    public enum Mothed {
        dengebenxi, dengebenjin
    }

    /**
     * 等额本息
     */
    public void dengebenxi() {
        int periods = (int) qixian;
        // nianlilv is a yearly fraction, so 0.12 gives a monthly rate of 0.01; a qixian of 0 runs
        // no periods.
        double rate = nianlilv / 12;
        double growth = Math.pow(1 + rate, periods);
        // 1000 at 0.12 over 12 months gives growth 1.1268 and a payment of 88.85; period 1 then
        // has 10.00 interest and 78.85 principal.
        double payment = round(rate == 0 ? jine / periods : jine * rate * growth / (growth - 1));
        double remaining = jine;
        for (int qishu = 1; qishu <= periods; qishu++) {
            double lixi = round(remaining * rate);
            // The last period takes all remaining principal, so rounding drift ends at a zero
            // balance.
            double benjin = qishu == periods ? remaining : round(payment - lixi);
            remaining = round(remaining - benjin);
            Calendar huankuanri = Calendar.getInstance();
            // qishiri is taken as epoch milliseconds, and the due date is that date plus qishu
            // months.
            huankuanri.setTimeInMillis((long) qishiri);
            huankuanri.add(Calendar.MONTH, qishu);
            onInstalment(qishu, round(benjin + lixi), benjin, lixi, huankuanri);
        }
    }

    /** 四舍五入到分 */
    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    public void onInstalment(int qishu, double huankuanjine, double benjin, double lixi, Calendar huankuanri) {

    }
}
