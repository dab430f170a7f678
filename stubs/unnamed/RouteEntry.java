/*
 * Stand-in for the billing route of the maker's payment SDK. It keeps the five codes
 * it was made from and answers from them; there is no free message. Nothing here
 * sends, pays or grants: purchases go through SmsSender, whose send ends unpaid.
 */
package unnamed;

public final class RouteEntry {
    private final String[] codes;

    RouteEntry(String[] codes) {
        this.codes = codes;
    }

    public String getKey() {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < codes.length; i++) {
            key.append(codes[i]);
        }
        return key.toString();
    }

    public String getServiceInfo() {
        return "业务代码：" + codes[0] + codes[1];
    }

    /** Yuan per message: the last code. */
    public int getSmsPrice() {
        return Integer.parseInt(codes[4]);
    }

    public int getSmsCount() {
        return getSmsPrice();
    }

    public int getSendMode() {
        return 0;
    }

    public String getTarget() {
        return codes[3] + codes[0];
    }

    public String getContent() {
        return codes[1] + codes[2];
    }

    public String getFreeSmsNumber() {
        return null;
    }

    public String getFreeSmsText() {
        return null;
    }

    public String getExtraCode() {
        return null;
    }

    public String getExtraNumber() {
        return null;
    }

    public String getExtraTarget() {
        return null;
    }

    public String getExtraContent() {
        return null;
    }

    public String toString() {
        return getKey();
    }
}
