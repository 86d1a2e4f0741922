package pay.winner.cn.paylibrary.model;

/**
 * A row of a list: a user-centre menu entry (title, selected) or a bank card (cardNo, bindId,
 * locked for the card in use).
 */
public class MenuItem {
    private String title;
    private boolean selected;
    private String cardNo;
    private String bindId;
    private boolean locked;

    public String getTitle() {
        return title;
    }

    public MenuItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public MenuItem setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public String getCardNo() {
        return cardNo;
    }

    public MenuItem setCardNo(String cardNo) {
        this.cardNo = cardNo;
        return this;
    }

    public String getBindId() {
        return bindId;
    }

    public MenuItem setBindId(String bindId) {
        this.bindId = bindId;
        return this;
    }

    public boolean isLocked() {
        return locked;
    }

    public MenuItem setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }
}
