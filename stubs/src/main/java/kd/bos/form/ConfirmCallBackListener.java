/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): names the plug-in and call-back id that get confirmCallBack
 * when the user answers a confirm box.
 */
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
