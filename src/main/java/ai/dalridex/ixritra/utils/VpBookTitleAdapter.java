/*
 * Supplies the title for an ixritra by reading the app's localized txt_my_book string resource
 * through the given context.
 */
package ai.dalridex.ixritra.utils;

import ai.dalridex.ixritra.R;

import android.content.Context;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

public class VpBookTitleAdapter implements CollectionMediaDescriptorDatabase.IxriTraParameters.TitleAdapter {
    @Override
    public String getTitle(Context context) {
        return (String) context.getText(R.string.txt_my_book);
    }
}
