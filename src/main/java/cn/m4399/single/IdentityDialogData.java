package cn.m4399.single;

/**
 * Texts of the ID card input dialog: HTML title, description, labels, the hints and tip for users
 * with or without a checked real name, and the foreign real-name page link.
 */
public class IdentityDialogData {
    public String title;
    public String content;
    public String nameLabel;
    public String idLabel;
    public Hint nameHint;
    public Hint idHint;
    public HintInfo tip;
    public Foreign foreign;

    public static class Hint {
        public String checkedReal;
        public String normal;
    }

    public static class HintInfo extends Hint {
        public String phone;
        public String serviceNumber;
    }

    public static class Foreign {
        public String text;
        public String url;
    }
}
