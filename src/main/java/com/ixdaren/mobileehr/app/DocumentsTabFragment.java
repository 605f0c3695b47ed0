package com.ixdaren.mobileehr.app;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.components.DocumentsAdapter;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

/**
 * Documents tab. It shows the client's documents in a grid RecyclerView, but first submits the
 * background task that creates them if they don't exist yet and that task hasn't run this session.
 */
public class DocumentsTabFragment extends TabFragmentBase {

  /**
   * Static tag for the static factory method, which can't use the instance TAG.
   */
  private static final String StaticTAG = LogUtil.makeTag(DocumentsTabFragment.class);

  // Fields...
  private final String TAG = LogUtil.makeTag(getClass());

  private RecyclerView _recyclerView = null;


  /**
   * Factory method to get a new instance of the fragment.
   *
   * @return the new instance of the fragment
   */
  public static DocumentsTabFragment newInstance(String sectionName, String tabName) {
    LogUtil.logInformation(MWLogSubType.Activity, StaticTAG, "newInstance()");

    DocumentsTabFragment fragment = new DocumentsTabFragment();
    // Values passed as fragment arguments are kept when the framework recreates the fragment,
    // which constructor fields would not be.
    Bundle bundle = new Bundle();
    bundle.putString("sectionName", sectionName);
    bundle.putString("tabName", tabName);
    fragment.setArguments(bundle);
    return fragment;
  }


  /**
   * Create the graphical representation of the fragment.
   *
   * @return a View containing the fragment.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreateView()");
    try {
      // If base initialization fails, no view is returned and nothing below runs.
      if (!initTabFragment()) {
        return null;
      }

      // If the client documents have not been created and the corresponding background task has
      // not already run in this session, then run the "Create Client Documents" background task
      // now; otherwise, complete the rest of the initialization required for a tab that uses a
      // RecyclerView.
      if (DocumentUtil.haveNotCreatedClientDocuments() &&
          !Task.hasRunThisSession(Task.Name.CREATE_CLIENT_DOCUMENTS)) {
        // In this branch the grid is not built, so _recyclerView stays null and onDestroyView
        // skips its cleanup.
        Task task = Task.getTask(Task.Name.CREATE_CLIENT_DOCUMENTS);

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreateView(): " +
            "submitting " + task.getName());
        _progressHandler.showProgressView(task.getProgressTitle());
        BackgroundTaskRunner.submitTask(task);
      }

      else {
        initNextStepButton(true);

        // Initialize the RecyclerView that will display the documents for this section.
        _recyclerView = new RecyclerView(requireContext());
        // The height is set explicitly below, so the view's size never depends on how many items
        // the adapter holds.
        _recyclerView.setHasFixedSize(true);

        // Setup the grid layout manager for the RecyclerView.
        _recyclerView.setLayoutManager(
            new GridLayoutManager(getContext(), calculateNumberOfGridColumns()));

        _recyclerView.setAdapter(new DocumentsAdapter(getContext(), _recyclerView));

        if (App.LogToConsole)
          Log.d(TAG, "onCreateView(): _recyclerView.isNestedScrollingEnabled()=" +
              _recyclerView.isNestedScrollingEnabled());

        _recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
          /**
           * Invoked when the recycler view recycles an item (ViewHolder).
           *
           * @param vh the ViewHolder for the recycled item
           */
          @Override
          public void onViewRecycled(RecyclerView.ViewHolder vh) {
            if (App.LogToConsole)
              Log.d(TAG, "onViewRecycled(): ViewHolder at position " + vh.getAdapterPosition() +
                  " was recycled.  " + vh.toString());
          }
        });

        // Calculate the height for _recyclerView.
        int bottomMargin = UIHelper.dipToPixels(4);
        if (_recyclerView.getAdapter() == null)
          throw new MEHRException("_recyclerView.getAdapter() returned null");

        // An empty adapter gets zero height, so no blank area is reserved and no screen measuring
        // is done.
        int height = _recyclerView.getAdapter().getItemCount() == 0 ? 0 :
            calculateRecyclerViewHeight(_recyclerView, bottomMargin);

        if (App.LogToConsole)
          Log.d(TAG, "onCreateView(): layout_height of RecyclerView = " + height + " px");

        // Set up the layout params for _recyclerView.
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, height);
        mlp.bottomMargin = bottomMargin;

        _tabViewGroup.addView(_recyclerView, mlp);
        // Required-field checks apply only once the grid content exists.
        _ignoreRequiredFields = false;

      }

      return _tabViewGroup;
    }
    catch (Exception ex) {
      _errorHandler.handleError("Error creating tab content for tab " + _tabName, ex, TAG,
          "onCreateView()");
      return null;
    }
  }


  /**
   * Avoid leaks associated with a fragment that contains a RecyclerView.
   */
  @Override
  public void onDestroyView() {
    LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroyView()");
    super.onDestroyView();

    // Null when onCreateView took the background-task branch or failed.
    if (_recyclerView != null) {
      _recyclerView.setRecyclerListener(null);
      _recyclerView.setLayoutManager(null);

      // Listeners must be cleared before setAdapter(null), after which getAdapter() returns null.
      DocumentsAdapter adapter = (DocumentsAdapter)_recyclerView.getAdapter();
      if (adapter != null)
        adapter.clearListeners();
      else
        LogUtil.logError(TAG, _hashCode + "onDestroyView(): Error - _recyclerView.getAdapter() " +
            "returned null.");

      _recyclerView.removeAllViews();
      _recyclerView.setAdapter(null);

      // Reached only when the grid branch ran, which called initNextStepButton first.
      _nextStepButton.requestFocusFromTouch();
    }
  }


  /**
   * Columns = (screen width - 2 x side margin + gap) / (item width + gap), all in dip. One gap is
   * added back because n items need only n-1 gaps between them. For example, screen 400, margin
   * 16, item 120: (400 - 32 + 6) / 126 = 2.97, giving 2 columns.
   */
  private int calculateNumberOfGridColumns() {
    float itemLayoutWidth = UIHelper.getDocumentItemWidthInDip();
    float horizontalMargin = UIHelper.getActivityHorizontalMarginInDip();

    // Horizontal space between items, in dip.
    float itemHorizontalMargin = 6.0F;

    float appScreenWidthInDip = DeviceUtil.getAppScreenWidthInDip(getContext());
    float availableScreenWidth = appScreenWidthInDip - (2 * horizontalMargin);
    availableScreenWidth += itemHorizontalMargin;

    float totalWidthOfOneItem = itemLayoutWidth + itemHorizontalMargin;
    float toFloat = availableScreenWidth / totalWidthOfOneItem;

    // The cast truncates, so a partly fitting column is dropped.
    return (int)toFloat;
  }


  /**
   * Calculate the space available for _recyclerView.
   * @return the available height for _recyclerView on the screen
   */
  private int calculateRecyclerViewHeight(RecyclerView recyclerView, int nextStepButtonBottomMargin) {

    // Get the total height of the device.
    int appScreenHeight = DeviceUtil.getAppScreenHeightInPixels(_fragmentActivity);

    // Panel components used to calculate the height of the various components of the panel.
    View component;
    // Height left = screen - (status bar + main_form margins + header above the scroll view),
    // minus the next step button when it fits.
    ViewGroup.MarginLayoutParams mlp;

    // Height of the prerequisites to the RecyclerView.
    int statusBarHeight = DeviceUtil.getStatusBarHeightInPixels(_fragmentActivity);

    ViewGroup mainForm = _fragmentActivity.findViewById(R.id.main_form);
    int mainFormTopMargin = 0;
    int mainFormBottomMargin = 0;
    if (UIHelper.hasMarginLayoutParams(mainForm, "main_form")) {
      mlp = (ViewGroup.MarginLayoutParams)mainForm.getLayoutParams();
      mainFormTopMargin = mlp.topMargin;
      mainFormBottomMargin = mlp.bottomMargin;
    }

    // Fallback used when main_scrollview is missing.
    int mainContentHeaderHeight = UIHelper.dipToPixels(52);
    ViewGroup mainContentHeader = _fragmentActivity.findViewById(R.id.main_scrollview);
    if (mainContentHeader != null) {
      // getTop() is the offset within its parent, taken here as the space used by content above
      // the scroll view.
      mainContentHeaderHeight = mainContentHeader.getTop();
    }
    else
      LogUtil.logError(TAG, "calculateRecyclerViewHeight(): Error - main_scrollview " +
          "could not be located");

    int prereqHeightPx = statusBarHeight + mainFormTopMargin + mainContentHeaderHeight +
        mainFormBottomMargin;
    int availableRecyclerViewHeight = appScreenHeight - prereqHeightPx;


    // Calculate the height required for the section header.
    int spaceRequiredForSectionHeader = UIHelper.dipToPixels(30);

    // The header is inflated against the RecyclerView only to get its layout params; it is not
    // attached.
    component = _fragmentActivity.getLayoutInflater().inflate(R.layout.documents_section_header,
        recyclerView, false);

    if (UIHelper.hasMarginLayoutParams(component, "documentsSectionHeader_title")) {
      mlp = (ViewGroup.MarginLayoutParams)component.getLayoutParams();
      // A spec of 0 is UNSPECIFIED in both axes, so this gives the header's natural height.
      component.measure(0, 0);
      spaceRequiredForSectionHeader =
          component.getMeasuredHeight() +
          mlp.topMargin + mlp.bottomMargin;
    }


    // Calculate the height required for a document item.
    int spaceRequiredForDocumentItem = UIHelper.dipToPixels(171);

    component = _fragmentActivity.getLayoutInflater().inflate(R.layout.documents_item,
        recyclerView, false);

    if (UIHelper.hasMarginLayoutParams(component, "documentsItem")) {
      mlp = (ViewGroup.MarginLayoutParams)component.getLayoutParams();
      // The item height comes from the thumbnail dimension plus margins, not from measuring the
      // item.
      spaceRequiredForDocumentItem =

          _fragmentActivity.getResources().getDimensionPixelSize(R.dimen.document_thumbnail_display_height) +
          mlp.topMargin + mlp.bottomMargin;
    }


    // Calculate the height required for the next step button.
    int spaceRequiredForNextStepButton = nextStepButtonBottomMargin;
    // Room for the button is subtracted only when the screen is taller than the header, one item
    // row and the button margin combined.
    if (appScreenHeight > statusBarHeight + mainFormTopMargin + spaceRequiredForSectionHeader +
        spaceRequiredForDocumentItem + spaceRequiredForNextStepButton) {

      if (_nextStepButton != null && _nextStepButton.getLayoutParams() != null)
        availableRecyclerViewHeight -=
            spaceRequiredForNextStepButton + _nextStepButton.getMeasuredHeight();
      else
        LogUtil.logError(TAG, "calculateRecyclerViewHeight(): Error - _nextStepButton " +
            "not initialized");
    }

    return availableRecyclerViewHeight;
  }


  /**
   * Save the data for this tab locally.  Nothing is saved locally for this tab.
   */
  @Override
  public void saveLocally(){
    LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "saveLocally()");
  }


  /**
   * Save the data for this tab using the DataLayerHelper.
   */
  @Override
  public void save() {
    try {
      LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "save()");

      // The context is flushed only when something changed, but saveImpl always runs with the
      // dirty flag.
      if (_isDirty) {
        LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "save(): Saving...");
        DataLayerHelper.saveContext();
      }

      DataLayerHelper.saveImpl(_isDirty, _progressHandler, _errorHandler);

      // Reached only if both calls succeed; after an exception the tab stays dirty.
      setDirtyState(false);
    } catch (Exception e) {
      _errorHandler.handleError("An error occurred saving data.", e, TAG,
          _hashCode + "save()");
    }
  }
}
