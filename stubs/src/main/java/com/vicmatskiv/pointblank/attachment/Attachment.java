// Stand-in for com.vicmatskiv.pointblank.attachment.Attachment: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.attachment;

public class Attachment {
}
