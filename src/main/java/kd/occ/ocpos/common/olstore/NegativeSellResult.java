/*
 * Plain holder with a getter and setter per field and no checks. datas and errorMessage start
 * null, and the list is kept by the reference passed to the setter.
 */
package kd.occ.ocpos.common.olstore;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * Result of the negative-sell (oversale) stock check for one goods line: whether some oversale
 * policy row allows the sale, the policy rows found, and the reason when no distribution rule
 * exists. The status is false until a row allowing the sale is found.
 */
public class NegativeSellResult {

    /**
     * Initialised to Boolean.FALSE rather than left null, so getStatus returns null only if a
     * caller sets null.
     */
    private Boolean status = Boolean.FALSE;

    /** Oversale policy rows; each holds at least the policy id ("id") and entry id ("entryid"). */
    private List<JSONObject> datas;

    private String errorMessage;

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public List<JSONObject> getDatas() {
        return datas;
    }

    public void setDatas(List<JSONObject> datas) {
        this.datas = datas;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
