package unnamed;

import java.util.Vector;

/**
 * The contacts, as ProfileRecords made from contact packets; each holds its id in contactId.
 */
public final class ItemStore
{
    private Vector records = new Vector();

    public final synchronized ProfileRecord getRecordAt(int index)
    {
        // An index out of range gives null rather than throwing, so callers can poll for a record
        // that has not arrived yet.
        if ((index < 0) || (index >= records.size()))
        {
            return null;
        }

        return (ProfileRecord)records.elementAt(index);
    }

    public final synchronized int indexOfId(int id)
    {
        // The first record with that id wins; -1 when none has it.
        for (int i = 0; i < records.size(); i++)
        {
            if (((ProfileRecord)records.elementAt(i)).contactId == id)
            {
                return i;
            }
        }

        return -1;
    }

    // A record whose id is already held replaces the older one.
    public final synchronized void put(ProfileRecord record)
    {
        // The lookup and the store happen under one lock, so two puts of the same id cannot both
        // append.
        int index = indexOfId(record.contactId);

        if (index == -1)
        {
            records.addElement(record);
        }
        else
        {
            records.setElementAt(record, index);
        }
    }
}
