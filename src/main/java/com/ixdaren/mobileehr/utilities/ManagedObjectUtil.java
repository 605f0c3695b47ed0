package com.ixdaren.mobileehr.utilities;

import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.model.Answer;

/**
 * Helpers for deleting managed objects of the client record.
 */
public final class ManagedObjectUtil {

    private static final String TAG = LogUtil.makeTag(ManagedObjectUtil.class);

    private ManagedObjectUtil() {
    }

    /**
     * Deletes an answer: detaches it from its answer group, marks it deleted and, for an existing
     * client, queues the delete transaction for the next sync. A null answer is ignored.
     *
     * @param answer the answer to delete
     */
    public static void deleteAnswer(Answer answer) {
        if (answer == null) {
            LogUtil.logWarning(TAG, "deleteAnswer(): Warning - answer is null - nothing deleted");
            return;
        }
        ManagedObjectContext.deleteAnswer(answer);
    }
}
