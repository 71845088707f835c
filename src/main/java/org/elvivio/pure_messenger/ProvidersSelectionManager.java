/*
 * Stores the chosen message providers as a bit mask in one int, where bit i is the flag for the
 * MsgType whose ordinal is i. Callers can read the mask back as a raw int, a count, a boolean
 * array indexed by ordinal, or an array of the chosen types. They can also rebuild it from a
 * boolean array. getProviderStringsArray gives display labels in enum declaration order to go with
 * that array.
 */
package org.elvivio.pure_messenger;

import android.content.Context;

import java.util.ArrayList;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.DataModel.Message.MsgType;

public class ProvidersSelectionManager {
    /**
     * 0xFF sets bits 0 to 7, so it marks every provider only while no ordinal exceeds 7.
     */
    public static int SELECTION_ALL = 0xFF;
    public static int SELECTION_NONE = 0;

    /**
     * One slot per MsgType except NONE; it limits the bits that getNbSelection reads and sets the
     * size of the array from getSelectionTab.
     */
    public int NB_MAX_PROVIDER = MsgType.values().length - 1;

    int selection;

    public ProvidersSelectionManager(int initialSelection){
        selection = initialSelection;
    }

    public int getNbSelection(){
        int nbSelected = 0;

        // Bits at or above NB_MAX_PROVIDER are not counted, so SELECTION_ALL gives NB_MAX_PROVIDER
        // rather than 8.
        for(int i = 0 ; i < NB_MAX_PROVIDER ; i ++){
            if (((selection >> i) & 1) == 1) {
                nbSelected ++;
            }
        }

        return nbSelected;
    }

    public boolean[] getSelectionTab(){
        boolean selectionTab[] = new boolean[NB_MAX_PROVIDER];

        for (MsgType val : MsgType.values()) {
            if (!val.equals(MsgType.NONE)) {
                // Each non-NONE ordinal must be below NB_MAX_PROVIDER to fit in the array.
                selectionTab[val.ordinal()] = ((selection >> val.ordinal()) & 1) == 1;
            }
        }

        return  selectionTab;
    }

    public int getSelection(){
        return  selection;
    }

    public void setSelection(boolean selectionTab[]){
        // Starting from zero clears any high bits left over from SELECTION_ALL.
        selection = 0;

        for (MsgType val : MsgType.values()) {
            if (!val.equals(MsgType.NONE)) {
                selection = selection | (((selectionTab[val.ordinal()]) ? 1 : 0) << val.ordinal());
            }
        }
    }

    public CharSequence[] getProviderStringsArray(Context ctx){
        ArrayList<CharSequence> arItems = new ArrayList<CharSequence>();

        for (MsgType val : MsgType.values()) {
            if(val.equals(MsgType.GMAIL))
                arItems.add(ctx.getString(R.string.conf_gmail));
            if(val.equals(MsgType.EMAIL))
                arItems.add(ctx.getString(R.string.conf_email));
            if(val.equals(MsgType.MMS_SMS))
                arItems.add(ctx.getString(R.string.conf_sms));
            if(val.equals(MsgType.CALL))
                arItems.add(ctx.getString(R.string.conf_calls));
            if(val.equals(MsgType.FACEBOOK))
                arItems.add(ctx.getString(R.string.conf_facebook));
            if(val.equals(MsgType.TWITTER))
                arItems.add(ctx.getString(R.string.conf_twitter));
        }

        return arItems.toArray(new CharSequence[0]);
    }

    public MsgType[] getProvidersMsgTypesSelected(){
        ArrayList<MsgType> msgTypeSel = new ArrayList<Message.MsgType>();

        // Types are returned in this fixed order whatever their enum order is.
        if (((selection >> MsgType.GMAIL.ordinal()) & 1) == 1)
            msgTypeSel.add(MsgType.GMAIL);
        if (((selection >> MsgType.EMAIL.ordinal()) & 1) == 1)
            msgTypeSel.add(MsgType.EMAIL);
        if (((selection >> MsgType.MMS_SMS.ordinal()) & 1) == 1)
            msgTypeSel.add(MsgType.MMS_SMS);
        if (((selection >> MsgType.CALL.ordinal()) & 1) == 1)
            msgTypeSel.add(MsgType.CALL);
        if (((selection >> MsgType.FACEBOOK.ordinal()) & 1) == 1)
            msgTypeSel.add(MsgType.FACEBOOK);
        if (((selection >> MsgType.TWITTER.ordinal()) & 1) == 1)
            msgTypeSel.add(MsgType.TWITTER);


        return  msgTypeSel.toArray(new MsgType[0]);
    }
}
