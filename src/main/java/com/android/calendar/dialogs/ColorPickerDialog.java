/*
 * A list dialog of colors for the device account that returns the chosen color and its position
 * through OnColorPickedListener. onCreate looks up the account and builds three selection
 * arguments: account name, account type and color type. Only when an account exists does
 * onCreateView start color loader 2119. onResume shows an invalid-account toast and closes the
 * dialog when no account exists. When the colors load, a bound adapter highlights the preselected
 * color, and picking a color notifies the listener and closes the dialog.
 */
package com.android.calendar.dialogs;

import android.accounts.Account;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.velberia.calendar.R;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;

public class ColorPickerDialog extends DialogFragment implements LoaderManager.LoaderCallbacks,
        ColorChooserAdapter.ColorSelectListener{
    private OnColorPickedListener listener;
    private ListView colorList;
    private ColorChooserAdapter colorAdapter;

    /**
     * DEFAULT_COLOR survives only when the dialog has no arguments. With arguments, onCreate reads
     * "param_color" with a default of 0.
     */
    private int selectedColor = DEFAULT_COLOR;
    /**
     * The color type is sent to the query as a string in the third selection argument. For
     * example, 1 becomes "1".
     */
    private int colorType = 1;
    private boolean hasAccount;
    private static final int DEFAULT_COLOR = Color.parseColor("#43a4ef");
    private String[] accountArgs;

    @Override
    public void onLoadFinished( Loader loader, Object data) {
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    public void onColorSelected(int color, int position) {
        // With no listener, picking a color just closes the dialog.
        if(listener != null) listener.onColorPicked(color, position);
        dismissAllowingStateLoss();
    }

    public interface OnColorPickedListener {
        void onColorPicked(int color, int position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account account = GenericAccountService.getAccount( getActivity(), BasicContent.ACCOUNT_TYPE );
        if(getArguments() != null){
            selectedColor = getArguments().getInt("param_color", 0);
            colorType = getArguments().getInt("param_type", 1);
        }
        if(account != null){
            this.hasAccount = true;
            // Array order must match the three placeholders of the loader's where clause.
            accountArgs = new String[]{account.name, account.type, String.valueOf(colorType)};
        }else{
            this.hasAccount = false;
            // Empty placeholders are only filled in. With no account the loader is never started,
            // and onResume closes the dialog.
            accountArgs = new String[]{"", "", String.valueOf(colorType)};
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        if(hasAccount) {
            getLoaderManager().initLoader( 2119, null, this);
        }
        return inflater.inflate(R.layout.fragment_dialog_list, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated( view, savedInstanceState );
        colorList = (ListView) view.findViewById(R.id.list);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The no-account case is handled here rather than in onCreate so the toast and dismissal
        // happen once the dialog is visible.
        if(!hasAccount){
            AppUtils.showToast( getActivity(), R.string.invalid_account);
            dismissAllowingStateLoss();
        }
    }

    public static void show(FragmentManager manager, int color, int type, OnColorPickedListener listener) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        // The listener is held only in this field, so an instance rebuilt by the framework has
        // none, and onColorSelected then only closes the dialog.
        dialog.setListener(listener);
        Bundle bundle = new Bundle();
        bundle.putInt("param_color", color);
        bundle.putInt("param_type", type);
        dialog.setArguments(bundle);
        dialog.show(manager, "ColorPickerDialog");
    }

    private void setListener(OnColorPickedListener listener) {
        this.listener = listener;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        switch (id){
            case 2119: // color loader
                LogUtils.debug( "ColorPickerDialog", "create a color loader" );
                // Rows must match the account name, the account type and the color type, bound
                // from accountArgs in that order.
                String where = "account_name=? AND account_type=? AND color_type=?";
                loader = new CursorLoader(getActivity(), CalendarContract2.CalendarColorsContract.contentUri, CalendarContract2.CalendarColorsContract.projection,
                        where, accountArgs, null);
                break;
        }

        return loader;
    }

    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        if (loader == null) return;

        switch (loader.getId()){
            case 2119:
                LogUtils.debug( "ColorPickerDialog", "Load color finished, create the adapter and attach to list view!" );
                colorAdapter = new ColorChooserAdapter(getActivity(), R.layout.layout_color_adapter_item, data, 2);
                // The incoming color is marked as selected, so the adapter can highlight the entry
                // that matches it.
                colorAdapter.setSelectedColor( selectedColor );
                colorAdapter.setListener( this );
                colorList.setAdapter( colorAdapter );
                getLoaderManager().initLoader(2111, null, this);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader == null) return;

        switch (loader.getId()){
            case 2119:
                // Swapping in null drops the adapter's reference to the cursor that the loader is
                // resetting.
                if(colorAdapter != null) colorAdapter.swapCursor(null);
                break;
        }
    }
}
