/*
 * Shared base for screens where the user picks element tags from a list loaded from the server.
 * Subclasses must assign mTagLayout and mSelectedFlowLayout before the loadElements result
 * arrives. onCreate turns the ids in the "user" extra into Element objects to preselect: secondary
 * element natures for element_type 1, moe points otherwise. loadElements fills the upper
 * TagFlowLayout, preselects matching items, and mirrors the selection in a lower layout, where
 * tapping a tag deselects it. Both layouts' listeners share mSelectPosSet, a set of positions in
 * the full adapter. getSelectedIds joins the chosen ids for the subclass to submit.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valritro.yooo.R;
import com.valritro.yooo.bean.Element;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.L;
import com.valritro.yooo.utils.T;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscriber;

public class BaseModifyElementActivity extends BaseActivity {
    TagFlowLayout mTagLayout;
    TagFlowLayout mSelectedFlowLayout;
    private TagAdapter<Element> mAdapter;
    /**
     * Elements shown in the lower layout, in the iteration order of mSelectPosSet. getSelectedIds
     * reads from this list.
     */
    private List<Element> mSelectedElements;
    /**
     * Positions in mAdapter. This stays null until the first selection event or
     * updateSelectedFlowLayout runs, and after that getSelectPosSet no longer asks the layout.
     */
    private Set<Integer> mSelectPosSet;
    private TagAdapter<Element> mSelectedAdapter;
    private List<Element> mAllElements;
    /**
     * Elements built only from the ids in the extra. They are matched against the loaded list with
     * List.contains, which relies on Element.equals.
     */
    private List<Element> mLastElements;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        mLastElements = new ArrayList<>();
        if (extras != null && extras.containsKey("user")) {
            User user = extras.getParcelable("user");
            // Defaults to 1 when the extra has no element_type, which selects natures.
            int elementType = extras.getInt("element_type", 1);
            List<String> elementIds;
            if (elementType == 1) {
                elementIds = user.getSecondaryElementNatures();
            } else {
                elementIds = user.getMoePoints();
            }
            if (elementIds != null && elementIds.size() > 0) {
                for (int i = 0; i < elementIds.size(); i++) {
                    Element element = new Element();
                    element.setId(elementIds.get(i));
                    mLastElements.add(element);
                }
            }


        }

    }

    /**
     * A propertyType of "1" fetches secondary element natures, and any other value fetches moe
     * points. The loading indicator is shown on start and dismissed on completion or on error.
     */
    protected void loadElements(String propertyType) {
        Subscriber<List<Element>> subscriber = new Subscriber<List<Element>>() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onCompleted() {
                dismissLoading();
            }

            @Override
            public void onError(Throwable e) {
                T.show(e.getMessage());
                e.printStackTrace();
                dismissLoading();
            }

            @Override
            public void onNext(List<Element> properties) {
                mAllElements = properties;
                initFlowLayout(properties);
                // The lower layout is built here only when preselected ids exist. Otherwise it
                // stays empty until the user selects something.
                if (mLastElements != null && mLastElements.size() > 0) {
                    updateSelectedFlowLayout();
                }
            }
        };
        if (TextUtils.equals("1", propertyType)) {
            DataAccessUtil.secondaryElementNatures(subscriber);
        } else {
            DataAccessUtil.moePoints(subscriber);
        }
    }

    private void initFlowLayout(List<Element> properties) {
        // The adapter and listeners are created only on the first result. A later loadElements
        // call would update mAllElements but keep showing the first list.
        if (mAdapter == null) {
            mAdapter = new TagAdapter<Element>(properties) {
                @Override
                public View getView(FlowLayout parent, int position, Element element) {
                    int layoutRes;
                    // The group string picks a coloured tag layout, and any unlisted group falls
                    // back to the plain property_item layout.
                    switch (element.getGroup()) {
                        case "red":
                            layoutRes = R.layout.element_item_red;
                            break;
                        case "yellow":
                            layoutRes = R.layout.element_item_yellow;
                            break;
                        case "green":
                            layoutRes = R.layout.element_item_green;
                            break;
                        case "blue":
                            layoutRes = R.layout.element_item_blue;
                            break;
                        case "pinker":
                            layoutRes = R.layout.element_item_pinker;
                            break;
                        case "purple":
                            layoutRes = R.layout.element_item_purple;
                            break;
                        default:
                            layoutRes = R.layout.property_item;
                            break;
                    }
                    // The view is inflated with mTagLayout for its layout params but is not
                    // attached, because the flow layout adds returned views itself.
                    TextView tv = (TextView) getLayoutInflater().inflate(layoutRes, mTagLayout, false);
                    tv.setText(element.getId());
                    return tv;
                }
            };
            mTagLayout.setAdapter(mAdapter);

            mTagLayout.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
                @Override
                public void onSelected(Set<Integer> selectPosSet) {
                    L.d("mTagLayout selectPosSet: " + selectPosSet.toString());
                    mSelectPosSet = selectPosSet;
                    mSelectedElements = getSelectedElement(selectPosSet);
                    updateSelectedFlowLayout();
                }
            });

            mTagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                @Override
                public boolean onTagClick(View view, int position, FlowLayout parent) {
                    L.d("size: " + getSelectPosSet().size());
                    // warn only when the limit of 8 is reached and an unselected tag is tapped
                    if (getSelectPosSet().size() != 8) {
                        return true;
                    } else {
                        // Every branch returns true, so this listener only decides whether to show
                        // the toast. For example, with 8 selected, tapping a position already in
                        // the set shows nothing.
                        if (mSelectPosSet.contains(position)) {
                            return true;
                        } else {
                            T.show("只能选8个哦");
                            return true;
                        }
                    }
                }
            });
            // Preselection runs once, right after the adapter is set, so the positions refer to
            // the freshly loaded list.
            updateSelectedElement(mLastElements);

        }
    }

    /**
     * Collects the adapter positions whose item appears in the given list. For example,
     * preselected A and C against a loaded A, B, C give {0, 2}. An empty result leaves the
     * adapter's current selection untouched.
     */
    public void updateSelectedElement(List<Element> selectedElements) {
        if (selectedElements != null) {
            Set<Integer> selectedPos = new HashSet<>();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (selectedElements.contains(mAdapter.getItem(i))) {
                    selectedPos.add(i);
                }
            }
            if (!selectedPos.isEmpty()) {
                mAdapter.setSelectedList(selectedPos);
            }
        }

    }

    /**
     * Maps positions back to elements in the set's iteration order, which for a HashSet is not the
     * order of tapping.
     */
    public List<Element> getSelectedElement(Set<Integer> selectPosSet) {
        List<Element> elements = new ArrayList<>();
        for (Integer pos : selectPosSet) {
            elements.add(mAdapter.getItem(pos));
        }
        return elements;
    }

    /**
     * Rebuilds the lower layout from scratch on every call, from the current position set, so it
     * mirrors the upper selection.
     */
    public void updateSelectedFlowLayout() {
        mSelectPosSet = getSelectPosSet();
        mSelectedElements = getSelectedElement(mSelectPosSet);
        mSelectedAdapter = new TagAdapter<Element>(mSelectedElements) {
            @Override
            public View getView(FlowLayout parent, int position, Element element) {
                // Every tag here uses the plain layout, whatever its group.
                TextView tv = (TextView) getLayoutInflater().inflate(R.layout.property_item, mTagLayout, false);
                tv.setText(element.getId());
                return tv;
            }
        };

        // every tag in the selected layout is shown as checked
        Set<Integer> selectedPos = new HashSet<>();
        for (int i = 0; i < mSelectedAdapter.getCount(); i++) {
            selectedPos.add(i);
        }
        mSelectedFlowLayout.setAdapter(mSelectedAdapter);
        mSelectedAdapter.setSelectedList(selectedPos);
        mSelectedFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                Element element = mSelectedAdapter.getItem(position);
                mSelectedElements.remove(element);
                // Scans the full list with equals to find the tapped element's position. If
                // several items match, the last one wins.
                int index = 0;
                int count = mAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    if (mAdapter.getItem(i).equals(element)) {
                        index = i;
                    }
                }
                // remove(Object) on a Set<Integer> removes the boxed index as a value. The upper
                // adapter then gets the new selection, and the lower layout is rebuilt.
                mSelectPosSet.remove(index);
                mAdapter.setSelectedList(mSelectPosSet);
                updateSelectedFlowLayout();
                L.d("mSelectedFlowLayout selectPosSet: " + mSelectPosSet.toString());

                return true;
            }
        });
    }

    private Set<Integer> getSelectPosSet() {
        // Before any selection event, this falls back to the layout's own selected list, which
        // holds the preselection applied by updateSelectedElement.
        return mSelectPosSet == null ? mTagLayout.getSelectedList() : mSelectPosSet;
    }

    /**
     * Joins the ids with commas and no trailing comma, so ids 3 and 7 give "3,7". Returns an empty
     * string when nothing is selected.
     */
    protected String getSelectedIds() {
        StringBuilder elementsId = new StringBuilder();
        if (mSelectedElements != null && mSelectedElements.size() > 0) {
            int length = mSelectedElements.size();
            for (int i = 0; i < length; i++) {
                if (i == length - 1) {
                    elementsId.append(mSelectedElements.get(i).getId());
                } else {
                    elementsId.append(mSelectedElements.get(i).getId() + ",");
                }
            }
        }
        return elementsId.toString();
    }
}
