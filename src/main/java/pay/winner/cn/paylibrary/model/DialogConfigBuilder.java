/*
 * Holds the four settings that InputBoxDialog.onCreate reads once. The defaults are empty strings
 * and false, so an unconfigured builder gives a dialog with no title, no close button, no code row
 * and an empty confirm button.
 */
package pay.winner.cn.paylibrary.model;

/**
 * Settings of an InputBoxDialog. Each setter returns this so calls can be chained.
 */
public class DialogConfigBuilder {
    private String title = "";
    private boolean showClose;
    private boolean showCodeInput;
    private String buttonText = "";

    public String getTitle() {
        return title;
    }

    public DialogConfigBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public DialogConfigBuilder setShowClose(boolean showClose) {
        this.showClose = showClose;
        return this;
    }

    public boolean isShowCodeInput() {
        return showCodeInput;
    }

    public DialogConfigBuilder setShowCodeInput(boolean showCodeInput) {
        this.showCodeInput = showCodeInput;
        return this;
    }

    public String getButtonText() {
        return buttonText;
    }

    public DialogConfigBuilder setButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }
}
