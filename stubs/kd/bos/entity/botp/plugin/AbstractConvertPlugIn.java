// Stand-in for the host platform's conversion plug-in base: a conversion rule names a subclass, which
// the conversion service creates and calls at each event of a push. The events do nothing here.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType tgtMainType;

    private OperateOption option;

    /** Called by the conversion service before the first event. */
    public void setContext(MainEntityType tgtMainType, OperateOption option) {
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    /** The push's options: its custom parameters as variables. */
    public OperateOption getOption() {
        return option;
    }

    /** After the source fields to read are chosen; a plug-in may add more. */
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    /** After the target bills are built and linked to their source rows. */
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }

    /** When the conversion is done, before the targets are handed back or saved. */
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
