/*
 * Jackson-bound request body for an email: a template name, recipients as EmailList entries,
 * name/content pairs as MergeVar entries, plus debug, mode and appVer. When serialised, null
 * fields are dropped and the five listed properties come first in the declared order; when read,
 * properties with no matching field are kept in additionalProperties instead of failing, and are
 * written back out as top-level fields. The nested classes follow the same pattern for their own
 * properties. SendingEmailData passes an instance to JsonHelper.createJsonFromObject to form its
 * POST body.
 */
package com.peldetia.android.cafe.helper.restful.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NON_NULL omits any field left null, so an unset debug or mode is absent from the JSON rather
 * than written as null; the lists start empty and are written as [] unless set to null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "debug",
    "mode",
    "emailList",
    "templateName",
    "mergeVars"
})
public class EmailTemplate {

    // Boxed Boolean and Integer let "not set" (null, so omitted) differ from false or 0, which
    // would be written.
    @JsonProperty("debug")
    private Boolean debug;
    @JsonProperty("mode")
    private Integer mode;
    // Starts as an empty list so getEmailList().add(...) works without calling the setter first.
    @JsonProperty("emailList")
    private List<EmailList> emailList = new ArrayList<EmailList>();
    @JsonProperty("templateName")
    private String templateName;
    @JsonProperty("mergeVars")
    private List<MergeVar> mergeVars = new ArrayList<MergeVar>();
    // appVer is not in @JsonPropertyOrder, so Jackson writes it after the five ordered properties.
    @JsonProperty("appVer")
    private String appVer;
    // @JsonIgnore keeps the map itself from appearing as an "additionalProperties" field; its
    // entries reach JSON only through the any-getter and any-setter below.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // Only the string values count on the wire: passing DAILY_SALES_REPORT to setTemplateName
    // sends "Daily Report Alive", not the constant's name.
    public static final String RE_LOGIN = "Re-login";
    public static final String NEW_DEVICE_LOGIN = "New Device Login";
    public static final String EXCEEDED_MAXIMUM_NUMBER_OF_TRIAL = "Exceeded Maximum Number of Trial";
    public static final String WELCOME_EMAIL = "Welcome Email";
    public static final String PLAN_TRANSFER_SUCCESSFUL = "Plan Transfer Successful";
    public static final String DAILY_SALES_REPORT = "Daily Report Alive";
    public static final String WELCOME_EMAIL_FACEBOOK = "Welcome Email Facebook";
    public static final String V2_WELCOME_EMAIL_1 = "V2 Welcome Email 1";
    public static final String V2_WELCOME_EMAIL_2 = "V2 Welcome Email 2";
    public static final String DAILY_SALES_REPORT_EXPIRED = "Daily Report Expired";
    
    @JsonProperty("debug")
    public Boolean getDebug() {
        return debug;
    }

    @JsonProperty("debug")
    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

    @JsonProperty("mode")
    public Integer getMode() {
        return mode;
    }

    @JsonProperty("mode")
    public void setMode(Integer mode) {
        this.mode = mode;
    }

    @JsonProperty("appVer")
    public String getAppVer() {
        return appVer;
    }

    @JsonProperty("appVer")
    public void setAppVer(String version) {
        this.appVer = version;
    }

    // Returns the live list, not a copy, so adding to it changes what is serialised; setEmailList
    // replaces the reference.
    @JsonProperty("emailList")
    public List<EmailList> getEmailList() {
        return emailList;
    }

    @JsonProperty("emailList")
    public void setEmailList(List<EmailList> emailList) {
        this.emailList = emailList;
    }

    @JsonProperty("templateName")
    public String getTemplateName() {
        return templateName;
    }

    @JsonProperty("templateName")
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    @JsonProperty("mergeVars")
    public List<MergeVar> getMergeVars() {
        return mergeVars;
    }

    @JsonProperty("mergeVars")
    public void setMergeVars(List<MergeVar> mergeVars) {
        this.mergeVars = mergeVars;
    }

    // Each map entry is written as its own top-level property, e.g. an entry "source" to "x" adds
    // "source":"x" beside templateName.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this for each incoming property without a matching field; a repeated name
    // overwrites the earlier value in the HashMap.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // One name/content pair; both are strings, so numbers or dates must be formatted by the caller
    // before setContent.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonPropertyOrder({
            "name",
            "content"
    })
    public static class MergeVar {

        @JsonProperty("name")
        private String name;
        @JsonProperty("content")
        private String content;
        @JsonIgnore
        private Map<String, Object> additionalProperties = new HashMap<String, Object>();

        // Fixed strings; when one is used as a name, its value is what is sent, e.g.
        // PLAN_TRANSFER_CODE gives "planTransCode" and USER_MAC_ADDRESS gives "userMacAdd".
        public static final String USERNAME = "username";
        public static final String EMAIL = "email";
        public static final String PLAN_ADD_DEVICE = "planAddDevice";
        public static final String PLAN_EXPIRY="planExpiry";

        public static final String USER_MAC_ADDRESS = "userMacAdd";

        public static final String DEVICE_BRAND = "deviceBrand";
        public static final String DEVICE_MODEL = "deviceModel";


        public static final String APP_VER = "appVer";
        public static final String PLAN_EXPIRY_DATE = "planExpiryDate";
        public static final String PLAN_EXPIRY_TIME = "planExpiryTime";
        public static final String OUTLET_NAME = "outletName";

        public static final String DAILY_REPORT_DATE_RANGE_DISPLAY = "dailyReportDateRangeDisplay";
        public static final String DAILY_COMPLETE_REPORT = "dailyCompleteReport";
        public static final String DAILY_SUMMARY_REPORT = "dailySummaryReport";

        public static final String OP_TIME = "opTime";
        public static final String OP_DATE = "opDate";

        public static final String DAILY_REPORT_START_TIMESTAMP = "dailyReportStartTimestamp";
        public static final String DAILY_REPORT_END_TIMESTAMP = "dailyReportEndTimestamp";

        public static final String USER_PROMO_CODE = "userPromoCode";
        public static final String PLAN_CODE = "planCode";
        public static final String PLAN_TRANSFER_CODE = "planTransCode";

        public static final String FULLNAME = "fullName";
        public static final String LOCALE = "locale";
        public static final String PLAN_NAME = "planName";
        public static final String PLAN_NO_TOTAL = "planNoTotal";
        public static final String PLAN_NO_PAID = "planNoPaid";
        public static final String PLAN_NO_FREE = "planNoFree";
        public static final String CONTROLLER_ID = "controllerId";
        public static final String CONTROLLER_PREV_ID = "controllerPrevId";
        public static final String USER_INFO = "userInfo";
        public static final String USER_PASSWORD = "userPassword";
        
        @JsonProperty("name")
        public String getName() {
            return name;
        }

        @JsonProperty("name")
        public void setName(String name) {
            this.name = name;
        }

        @JsonProperty("content")
        public String getContent() {
            return content;
        }

        @JsonProperty("content")
        public void setContent(String content) {
            this.content = content;
        }

        // Same any-getter rule as the outer class: entries appear beside name and content.
        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return this.additionalProperties;
        }

        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            this.additionalProperties.put(name, value);
        }

    }

    // One recipient: an email address and a full name, and with NON_NULL a fullName left null is
    // omitted from the entry.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonPropertyOrder({
            "email",
            "fullName"
    })
    public static class EmailList {

        @JsonProperty("email")
        private String email;
        @JsonProperty("fullName")
        private String fullName;
        @JsonIgnore
        private Map<String, Object> additionalProperties = new HashMap<String, Object>();

        @JsonProperty("email")
        public String getEmail() {
            return email;
        }

        @JsonProperty("email")
        public void setEmail(String email) {
            this.email = email;
        }

        @JsonProperty("fullName")
        public String getFullName() {
            return fullName;
        }

        @JsonProperty("fullName")
        public void setFullName(String fullName) {
            this.fullName = fullName;
        }

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return this.additionalProperties;
        }

        // Unknown recipient properties in the input are collected here when reading, so extra
        // fields don't fail parsing.
        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            this.additionalProperties.put(name, value);
        }

    }

}
