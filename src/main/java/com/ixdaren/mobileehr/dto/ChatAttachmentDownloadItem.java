package com.ixdaren.mobileehr.dto;

import java.util.Date;

/**
 * An entry of the queue of chat attachments waiting to be downloaded (App.ListOfChatAttachmentsToDownload).
 */
public class ChatAttachmentDownloadItem
{
    public long MessageUniqueID;
    public short AttachmentNum;
    public int Priority;
    public Date SortDate;
}
