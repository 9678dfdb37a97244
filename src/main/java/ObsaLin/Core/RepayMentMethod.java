package ObsaLin.Core;

import java.util.Calendar;

/**
 * 还款方式工具类
 */
public class RepayMentMethod {

    /**
     * The amount, annual rate, term and start day are stored as doubles.
     */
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

    }

    /**
     * An empty hook called once per instalment, giving the period number, payment, principal,
     * interest and due date.
     */
    public void onInstalment(int qishu, double huankuanjine, double benjin, double lixi, Calendar huankuanri) {

    }
}
