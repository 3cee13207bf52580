// Stand-in for com.vicmatskiv.pointblank.attachment.Attachments: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.attachment;

public class Attachments {
}
