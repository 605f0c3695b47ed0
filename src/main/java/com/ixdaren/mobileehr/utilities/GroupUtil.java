package com.ixdaren.mobileehr.utilities;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.model.MWClientStatus;
import com.ixdaren.mobileehr.model.MWClientType;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the question groups the chart shows, and which of them each chart tab holds. Names
 * depend on the client type (lactation, doula, health care) and on the practice flags loaded by
 * App.loadPracticePrefs().
 */
public final class GroupUtil {

    private static final String TAG = LogUtil.makeTag(GroupUtil.class);

    private static final String PAST_PREGNANCIES_GROUP_NAME = "Pregnancy";
    private static final String PRENATAL_GROUP_NAME = "Prenatal";
    private static final String MOTHERS_HISTORY_GROUP_NAME = "Mother's History";
    private static final String DOCUMENTS_GROUP_NAME = "Client Documents";

    private GroupUtil() {
    }

    //region Group names

    /**
     * The basic demographics group. The names match the groups a new client is created with
     * (BackgroundTaskRunner.loadOrCreateNewClient).
     */
    public static String getBasicGroupName() {
        MWClientType clientType = App.getClientType();
        if (clientType == MWClientType.MWClientTypeLactation) {
            return "Basic Lactation";
        } else if (clientType == MWClientType.MWClientTypeDoula) {
            return "Basic Doula";
        } else if (App.IsMHealthCare || clientType == MWClientType.MWClientTypeHealthCare) {
            return "Basic Healthcare";
        }
        return "Basic Information";
    }

    /**
     * The group holding the current pregnancy ("are you pregnant?", EDD dates, pre-pregnancy
     * weight). Lactation clients keep these questions in their health details group.
     */
    public static String getPregnancyGroupName() {
        if (App.getClientType() == MWClientType.MWClientTypeLactation) {
            return "Lactation Health Details";
        }
        return "currentPregnancy";
    }

    /**
     * The health group (current weight, height, BMI).
     */
    public static String getHealthGroupName() {
        if (App.getClientType() == MWClientType.MWClientTypeLactation) {
            return "Lactation Health Details";
        }
        return "Health";
    }

    /** The father-of-baby contact group. */
    public static String getFOBGroupName() {
        return "FOB Information";
    }

    /** The financial (insurance) group. */
    public static String getFinancialGroupName() {
        return "Financial Information";
    }

    /** The group heading the summary, which also lists the flagged answers. */
    public static String getClientCoreGroupName() {
        return "Client Core";
    }

    /** The newborn group (newborn record number). */
    public static String getNewbornGroupName() {
        return "Newborn Information";
    }

    /** The other-information group (primary care provider). */
    public static String getOtherInfoGroupName() {
        return "Other Information";
    }

    //endregion

    /**
     * Returns the question group names shown on a chart tab, in display order. Unknown tab names
     * give an empty list.
     *
     * @param tabName the tab name, as built by MainActivity ("Basic", "Pregnancy", "Baby A" ...)
     * @return the group names (a new, mutable list)
     */
    public static List<String> getGroupsForTab(String tabName) {
        List<String> groups = new ArrayList<>();
        if (tabName == null) {
            return groups;
        }
        if (tabName.equals("Summary")) {
            groups.add(getClientCoreGroupName());
            for (String tab : getChartTabNames()) {
                for (String groupName : getGroupsForTab(tab)) {
                    if (!groups.contains(groupName)) {
                        groups.add(groupName);
                    }
                }
            }
        } else if (tabName.equals("Basic")) {
            groups.add(getBasicGroupName());
            groups.add(getOtherInfoGroupName());
            if (App.IncludeObstetricFeatures && App.getClientType() != MWClientType.MWClientTypeLactation) {
                groups.add(getFOBGroupName());
            }
            if (!App.HideFinancialInfo) {
                groups.add(getFinancialGroupName());
            }
        } else if (tabName.equals("Mom")) {
            groups.add(getBasicGroupName());
            groups.add(getOtherInfoGroupName());
            if (!App.HideFinancialInfo) {
                groups.add(getFinancialGroupName());
            }
        } else if (tabName.equals("Pregnancy")) {
            groups.add(getPregnancyGroupName());
            groups.add(PRENATAL_GROUP_NAME);
        } else if (tabName.equals("Past Pregnancies")) {
            groups.add(PAST_PREGNANCIES_GROUP_NAME);
        } else if (tabName.equals("Health") || tabName.equals("Health2")) {
            groups.add(getHealthGroupName());
            if (!App.HideMothersHistory && App.getClientType() != MWClientType.MWClientTypeLactation) {
                groups.add(MOTHERS_HISTORY_GROUP_NAME);
            }
        } else if (tabName.startsWith("Baby ")) {
            groups.add(tabName);
        } else if (tabName.equals("Documents")) {
            groups.add(DOCUMENTS_GROUP_NAME);
        } else {
            LogUtil.logWarning(TAG, "getGroupsForTab(): Warning - unknown tab '" + tabName + "' - no groups");
        }
        return groups;
    }

    /**
     * The tabs (other than Documents and Summary) the current client's chart has, following the
     * rules MainActivity uses to build them.
     */
    private static List<String> getChartTabNames() {
        List<String> tabs = new ArrayList<>();
        MWClientType clientType = App.getClientType();
        if (clientType == MWClientType.MWClientTypeLactation) {
            tabs.add("Mom");
            tabs.add("Health");
            int fetusCount = DataLayerHelper.getFetusCount();
            for (int i = 1; i <= fetusCount; i++) {
                tabs.add(String.format("Baby %c", (char) (i + 64)));
            }
            return tabs;
        }
        tabs.add("Basic");
        boolean obstetric;
        if (clientType == MWClientType.MWClientTypeDoula) {
            obstetric = true;
        } else {
            MWClientStatus status = App.CurrentClient != null ? DataLayerHelper.getClientStatus() : null;
            obstetric = App.IncludeObstetricFeatures && status != MWClientStatus.MWClientStatusMale
                    && status != MWClientStatus.MWClientStatusChild;
        }
        if (obstetric) {
            tabs.add("Pregnancy");
            if (clientType != MWClientType.MWClientTypeDoula || !App.HidePastPregnanciesTab) {
                tabs.add("Past Pregnancies");
            }
        }
        if (!(clientType == MWClientType.MWClientTypeDoula && App.HideHealthTab)) {
            tabs.add("Health");
        }
        return tabs;
    }
}
