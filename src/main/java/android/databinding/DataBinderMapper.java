package android.databinding;

import android.view.View;

import com.syvefen.R;
import com.syvefen.databinding.FragmentActivityFollowingBinding;
import com.syvefen.databinding.ItemStoryBinding;

/**
 * What the data binding compiler would generate for the two bound layouts: DataBindingUtil asks it
 * for the layout behind a root view's tag and for the binding class of that layout.
 */
public class DataBinderMapper {
    public static final int TARGET_MIN_SDK = 16;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.item_story) {
            return ItemStoryBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.fragment_activity_following) {
            return FragmentActivityFollowingBinding.bind(view, bindingComponent);
        }
        return null;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    public int getLayoutId(String tag) {
        if ("layout/item_story_0".equals(tag)) {
            return R.layout.item_story;
        }
        if ("layout/fragment_activity_following_0".equals(tag)) {
            return R.layout.fragment_activity_following;
        }
        return 0;
    }

    public String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
