/*
 * Shows the files of one document type from an adapter shared by the parent WpsFragment, with six
 * header tabs to switch type. The current type is kept as a FileType constant name in the parent's
 * FileSystem store through setDirectory. Filtering the adapter by that type fills the list, and a
 * loading view stays up until the filter reports back. Tapping a regular file toggles its
 * selection in the adapter.
 */
package com.velberia.filemanager;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.analytics.BaseFragmentV4;
import com.velberia.filemanager.storage.FileSystem;
import com.velberia.log.LogUtils;

import java.io.File;

public class WpsListFragment extends BaseFragmentV4 implements View.OnClickListener,
    Filter.FilterListener {

  private static final String TAG = "WPSListFragment";

  private LinearLayout emptyContainer;
  private ListView fileListView;
  // shared adapter, owned by WpsFragment.
  private FileListAdapter adapter;

  /**
   * Slots run doc, ppt, xls, pdf, txt, other. selectedType comes from the FileType ordinal and
   * indexes these arrays, so the first six FileType constants must follow this same order.
   */
  private ImageView[] indicators = new ImageView[6];
  private TextView[] typeLabels = new TextView[6];
  // the selected document type.
  private int selectedType = 0;
  // drawable shown by the type indicators.
  private static final ColorDrawable placeholderDrawable = new ColorDrawable(0xff00bdc1);

  private WpsFragment wpsFragment;
  private FileSystem typeStore;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without a WpsFragment parent, typeStore and adapter stay null and nothing is loaded.
    Fragment parent = getParentFragment();
    if (parent != null && parent instanceof WpsFragment) {
      wpsFragment = (WpsFragment) parent;
    }
    if (wpsFragment != null) {
      typeStore = wpsFragment.getPathListener();
      String type = typeStore.getDirectory();
      // valueOf throws when the stored directory is null or not a FileType name, so the store must
      // already hold a type name.
      selectedType = WpsFileSystem.FileType.valueOf(type).ordinal();

      adapter = wpsFragment.getFileAdapter(type);
      // Filters at once only if the shared adapter already has items or the parent has finished
      // loading. Otherwise the loading view stays up until loadFiles is called again.
      if (adapter.getItemCount() > 0 || wpsFragment.isLoaded()) {
        loadFiles();
      }
    }
  }

  public void loadFiles() {
    // Passes this fragment as the listener, so onFilterComplete hides the loading view when
    // filtering ends.
    adapter.filterByType(WpsFileSystem.FileType.valueOf(typeStore.getDirectory()), this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container2, Bundle savedInstanceState) {
    LogUtils.debug(TAG, "onCreateView");
    View root = inflater.inflate(ResourceIds.layout.file_manager_file_fragment, container2, false);
    fileListView = (ListView) root.findViewById(ResourceIds.id.file_list);

    fileListView.setAdapter(adapter);
    fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem file = (FileItem) adapter.getItem(position);
        File item = new File(file.path);
        // Only regular files can be selected, checked on disk at tap time, so folders and files
        // removed since loading are ignored. notifyDataSetChanged redraws the selector icons.
        if (item.isFile()) {
          if (adapter.isPathSelected(file.path)) {
            adapter.removePath(file.path);
          } else {
            adapter.addPath(file.path);
          }
          adapter.notifyDataSetChanged();
        }
      }
    });

    emptyContainer = (LinearLayout) root.findViewById(ResourceIds.id.empty_container);
    View waitingView = emptyContainer.findViewById(ResourceIds.id.wps_loading);
    // The loading view starts visible, and the empty container shows whenever the list is empty.
    // The user therefore sees the loading view until the first filter completes.
    waitingView.setVisibility(View.VISIBLE);
    fileListView.setEmptyView(emptyContainer);

    View header = root.findViewById(ResourceIds.id.header);
    header.setVisibility(View.VISIBLE);

    /**
     * setup the indicator array.
     */
    indicators[0] = (ImageView) root.findViewById(ResourceIds.id.doc_indicator);
    indicators[1] = (ImageView) root.findViewById(ResourceIds.id.ppt_indicator);
    indicators[2] = (ImageView) root.findViewById(ResourceIds.id.xls_indicator);
    indicators[3] = (ImageView) root.findViewById(ResourceIds.id.pdf_indicator);
    indicators[4] = (ImageView) root.findViewById(ResourceIds.id.txt_indicator);
    indicators[5] = (ImageView) root.findViewById(ResourceIds.id.other_indicator);

    for (ImageView item : indicators) {
      item.setImageDrawable(placeholderDrawable);
    }

    typeLabels[0] = (TextView) root.findViewById(ResourceIds.id.doc);
    typeLabels[1] = (TextView) root.findViewById(ResourceIds.id.ppt);
    typeLabels[2] = (TextView) root.findViewById(ResourceIds.id.xls);
    typeLabels[3] = (TextView) root.findViewById(ResourceIds.id.pdf);
    typeLabels[4] = (TextView) root.findViewById(ResourceIds.id.txt);
    typeLabels[5] = (TextView) root.findViewById(ResourceIds.id.other);

    // bind the event listener
    for (TextView item : typeLabels) {
      item.setOnClickListener(this);
    }

    // Highlights the tab for the type read from the store in onCreate.
    indicators[selectedType].setAlpha(1.0f);
    typeLabels[selectedType].setTextColor(0xff00bdc1);

    return root;
  }

  @Override
  public void onClick(View v) {
    // index stays 0 if the view is not one of the labels.
    int index = 0;
    for (int i = 0; i < typeLabels.length; i++) {
      // find the index in the type label array.
      if (typeLabels[i] == v) {
        index = i;
        break;
      }
    }

    // Tapping the current tab does nothing, so the list is not filtered again.
    if (index == selectedType) {
      LogUtils.debug(TAG, "select the same type document: " + selectedType);
      return;
    }

    // hide the selected indicator
    indicators[selectedType].setAlpha(0.0f);
    // The old tab gets alpha 0 and black text before selectedType changes.
    typeLabels[selectedType].setTextColor(getResources().getColor(android.R.color.black));

    selectedType = index;
    // show the new selected one.
    indicators[selectedType].setAlpha(1.0f);
    typeLabels[selectedType].setTextColor(0xff00bdc1);

    // store the new type.
    if (v.getId() == ResourceIds.id.doc) {
      // The name written here is what loadFiles, and onCreate on a later creation, read back, so
      // the choice outlives this view.
      typeStore.setDirectory(WpsFileSystem.FileType.WPS_TYPE_DOC.name());
    } else if (v.getId() == ResourceIds.id.ppt) {
      typeStore.setDirectory(WpsFileSystem.FileType.WPS_TYPE_PPT.name());
    } else if (v.getId() == ResourceIds.id.xls) {
      typeStore.setDirectory(WpsFileSystem.FileType.WPS_TYPE_XLS.name());
    } else if (v.getId() == ResourceIds.id.pdf) {
      typeStore.setDirectory(WpsFileSystem.FileType.WPS_TYPE_PDF.name());
    } else if (v.getId() == ResourceIds.id.txt) {
      typeStore.setDirectory(WpsFileSystem.FileType.WPS_TYPE_TXT.name());
    } else if (v.getId() == ResourceIds.id.other) {
      typeStore.setDirectory(WpsFileSystem.FileType.WPS_TYPE_OTHER.name());
    } else {
      LogUtils.warn(TAG, "invaid view id: " + v.getId());
    }

    // reload the file information.
    if (wpsFragment != null && wpsFragment.isLoaded()) {
      // Runs only once the parent has loaded. Before that, only the stored type changes.
      loadFiles();
    } else {
      LogUtils.debug(TAG, "data is not ready yet!");
    }
  }

  /**
   * The count is ignored. The loading view is hidden even when nothing matches, which leaves the
   * empty container showing without it.
   */
  @Override
  public void onFilterComplete(int count) {
    View waitingView = emptyContainer.findViewById(ResourceIds.id.wps_loading);
    waitingView.setVisibility(View.GONE);
  }

}
