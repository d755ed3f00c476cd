/*
 * A dynamic row list whose factory supplies a fresh, empty EmailAttachmentRow each time one is
 * needed.
 */
package se.obmevo.corbit.client;

import se.obmevo.fx.DynamicRowList;

public class EmailAttachmentRowList extends DynamicRowList<EmailAttachmentRow>
{
    public EmailAttachmentRowList()
    {
        super(list -> {
            return new EmailAttachmentRow();
        });
    }
}
