package in.beldenex.swifttransfer;

import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/** Reads the rows of a list after laying it out at phone size, as a frame would. */
final class ListRows {
    private ListRows() {
    }

    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The image view shows the drawable resource (drawables of one resource share their state). */
    static void assertIcon(View row, int id, int drawable) {
        assertSame(ContextCompat.getDrawable(row.getContext(), drawable).getConstantState(),
                ((ImageView) row.findViewById(id)).getDrawable().getConstantState());
    }
}
