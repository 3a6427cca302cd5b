// Stand-in for appcompat's tint-aware typed array wrapper.
package widget;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;

public class StyledAttributes {
    public final TypedArray typedArray;

    public StyledAttributes(TypedArray typedArray) {
        this.typedArray = typedArray;
    }

    public ColorStateList getColorStateList(int index) {
        return typedArray.getColorStateList(index);
    }
}
