/*
 * Acts as a single-child pager. It keeps a list of root view ids indexed by page number, and when
 * a page is chosen it replaces its only child with the matching view from ViewCache. Moving to a
 * different page also records the page being left on LayoutActivity's shared screen stack, unless
 * a back press is in progress. setRootIds must be called before setCurrentItem, because the page
 * index is looked up in that list.
 */
package com.obrolio.layout;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.logging.Logger;
import com.obrolio.utils.ArrayUtils;

import java.util.ArrayList;

//
// Shows cached root views directly instead of using Fragments.
// Only the basic setCurrentItem function is supported.
//
public class FragmentViewPager  extends FrameLayout
{
    private static String TAG = FragmentViewPager.class.getName();
    ArrayList<Integer> rootIds = new ArrayList<>();

    int currentItem = 0;
    Context context;

    public FragmentViewPager(Context context)
    {
        super(context);
        this.context = context;
    }

    public void setCurrentItem(int item)
    {
        try
        {
            Logger.log(Logger.LogGroup.INFO, TAG, "Switching to view: setCurrentItem(): newItem=" + item + ", currentItem=" +
            getCurrentItem());

            // Push the current page to the screen stack unless navigating back or it is already on top
            if (item != getCurrentItem())
            {
                // The page is pushed only when the stack is empty or its top differs. For example,
                // if the top is already 2, leaving page 2 does not push it again.
                if (LayoutActivity.instance != null && !LayoutActivity.instance.backPressed &&
                        LayoutActivity.instance.screenStack != null &&
                        (LayoutActivity.instance.screenStack.size() == 0 ||
                        (LayoutActivity.instance.screenStack.size() > 0 &&
                        (Integer) LayoutActivity.instance.screenStack.peek() != getCurrentItem())))
                {
                    LayoutActivity.instance.screenStack.push(getCurrentItem());
                    Logger.log(Logger.LogGroup.INFO, TAG, "Switching to view: pagerStack after ADD: " +
                    LayoutActivity.instance.screenStack);
                }

                // When item equals the current page, the stack and index stay untouched, but the
                // view below is still removed and added again.
                this.currentItem = item;
            }

            // Remove old view
            removeAllViews();

            // Show new view
            View view = ViewCache.getView(rootIds.get(getCurrentItem()));
            Logger.log(Logger.LogGroup.INFO, TAG, "Switching to view: " + getCurrentItem() + " - " +
            ArrayUtils.getTagValue("android:id", view.getTag()));

            addView(view);
        }
        catch (Exception e)
        {
            // A missing cached view or an index outside rootIds lands here and is only printed.
            // The pager is then left with no child, because removeAllViews already ran, while
            // currentItem already points at the new page.
            e.printStackTrace();
        }
    }

    public void setRootIds(ArrayList<Integer> rootIds)
    {
        this.rootIds = rootIds;
    }

    public int getCurrentItem()
    {
        return currentItem;
    }

    public View getCurrentView()
    {
        return getChildAt(0);
    }

}
