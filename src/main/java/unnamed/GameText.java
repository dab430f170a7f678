/*
 * Holds the fixed menu, shop, battle and purchase-prompt strings as public statics that other
 * classes read. When the class is first initialized, the static block rebuilds the purchase
 * prompts from MainMIDlet.packInfo. After loading, the prompt fields therefore hold the built text
 * rather than the literals written at their declarations.
 */
package unnamed;

import common.com.mbounce.game.midlet.MainMIDlet;

public final class GameText
{
    public static final String[] yesNoOptions = new String[] { "是", "否" };
    public static final String[] yesNoChoices = new String[] { "是", "否" };
    public static final String[] mainMenuItems = new String[] { "初入江湖", "追忆前尘", "游戏设置", "游戏帮助", "游戏关于", "游戏退出", "更多游戏", "QQ游戏" };
    public static final String[] cancelSaveOptions = new String[] { "取消", "存档" };
    public static final String[] cancelReadOptions = new String[] { "取消", "读档" };
    public static final String[] cancelOkOptions = new String[] { "取消", "确定" };
    public static final String[] buyCancelOptions = new String[] { "购买", "取消" };
    public static final String[] sellCancelOptions = new String[] { "出售", "取消" };
    public static final String[] equipOptions = new String[] { "更换装备", "卸下装备" };
    public static final String[] switchOptions = new String[] { "开启", "关闭" };

    public static final String[] shopItems = new String[] { "购买银两", "购买经验", "双倍经验", "双倍银两", "怒气丸", "终极神装" };
    public static final String[] itemCategories = new String[] { "防具", "武器", "药品", "离开" };
    public static final String[] tradeOptions = new String[] { "购买", "出售", "离开" };
    public static final String[] musicOptions = new String[] { "音乐", "退出游戏" };
    public static final String[] battleActions = new String[] { "技能", "普通攻击", "终极技能，目标敌方多人，剩余", "药品", "商店" };

    public static String doubleExpMessage = "双倍经验已开启！";
    public static String doubleMoneyMessage = "双倍银两已开启！";

    /**
     * These literals, and the four single prompts below, are replaced by the static block, because
     * Java runs static initializers in textual order and the block comes after them.
     */
    public static String[] smsPromptTexts =
    {
        "发送短信1条，兑换10000银两，资费2元。",
        "发送短信1条，兑换10000经验，资费2元。",
        "发送短信1条，开启打怪双倍经验功能，资费2元。", 
        "发送短信1条，开启打怪双倍银两功能，资费2元。", 
        "发送短信1条，兑换15颗怒气丸，资费2元。",
        "发送短信1条，领取"
    };
 
    public static String reviveMessage = "发送短信1条，复活全体，资费2元。";
    public static String attackBoostMessage = "发送短信1条，增加15次当前人物的终极技能使用次数，资费2元。";
    public static String moneyMessage = "发送短信1条，兑换10000银两，资费2元。";
    public static String crystalMessage = "发送短信1条，使用水晶罩，可以开启不遇敌功能，资费2元。";

    public static final String[] links = new String[] { "更多精彩游戏", "尽在游戏频道", "wap.games.example" };

    static
    {
    	String dstr = "" + MainMIDlet.packInfo.getServiceInfo();
    	// The price must be non-zero, because the next line divides 2 by it and an
    	// ArithmeticException there would fail class initialization.
    	final int p = MainMIDlet.packInfo.getSmsPrice(); 
    	// Integer division gives the message count: a price of 1 yields 2 messages, 2 yields 1,
    	// and 3 yields 0.
    	final String pds = p + "元/条" + " 共发送" + (2 / p) + "条 合计2元（不含通信费），客服电话：010-55501234~"; 

    	String sds = "";
    	// The extra sentence is added only when both free-message values are non-null; the literal
    	// X and Y stay in the text, since this class never replaces them.
    	if (MainMIDlet.packInfo.getFreeSmsNumber() != null && MainMIDlet.packInfo.getFreeSmsText() != null)
   			sds = "~您已经发送X条短信，还需发送Y条短信。" + "第一条免费短信是用来接收免费游戏信息。";
        else
   			sds = "~您已经发送X条短信，还需发送Y条短信。";

    	// Each prompt ends with the same price text, service info and count text, in that order,
    	// and the six entries follow the same order as shopItems.
    	smsPromptTexts = new String[] 
   		{
        	"点击“点播”，您将获取10000银两，银两可在商人处购买装备和药品。~"+pds + dstr  + sds,
        	"点击“点播”，您将获取10000经验，确认购买？~"+pds + dstr  + sds,
        	"点击“点播”，您将获取双倍经验，开启灭敌经验翻倍。~"+pds + dstr  + sds,
        	"点击“点播”，您将获取双倍银两，开启灭敌银两翻倍。~"+pds + dstr  + sds,
        	"点击“点播”，您将获取“怒气丸”15颗，确认购买？~"+pds + dstr  + sds,
        	"点击“点播”，您将获取*终极神装一套，确认购买？~"+pds + dstr  + sds
   		};
 
    	reviveMessage = "点击“点播”，您将获取原地复活，确认购买？~"+pds + dstr  + sds;
    	crystalMessage = "点击“点播”，您将获取水晶罩，按9键开启不遇敌，确认购买？~"+pds + dstr  + sds;
    	moneyMessage = "点击“点播”，您将获取10000银两，银两可在商人处购买装备和药品。~"+pds + dstr  + sds;
        attackBoostMessage = "点击“点播”，您将获取“怒气攻击”15次，确认购买？~"+pds + dstr  + sds;
    }
}
