// Stand-in for ChipCloud: lays out text chips in wrapping rows; a click toggles a chip (several can
// be picked) and tells the ChipListener its index. Picked chips are dark pink with white text,
// the others light grey with dark text. It reads no XML attributes.
package eu.fiskur.chipcloud;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ChipCloud extends ViewGroup {
    private final int gap;
    private ChipListener listener;

    public ChipCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = Math.round(8 * getResources().getDisplayMetrics().density);
    }

    public void setChipListener(ChipListener listener) {
        this.listener = listener;
    }

    public void addChip(String label) {
        final TextView chip = new TextView(getContext());
        chip.setText(label);
        chip.setPadding(2 * gap, gap, 2 * gap, gap);
        paint(chip);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chip.setSelected(!chip.isSelected());
                paint(chip);
                int index = indexOfChild(chip);
                if (listener == null) return;
                if (chip.isSelected()) listener.chipSelected(index);
                else listener.chipDeselected(index);
            }
        });
        addView(chip);
    }

    private void paint(TextView chip) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(2 * gap);
        background.setColor(chip.isSelected() ? Color.rgb(0xC2, 0x18, 0x5B) : Color.rgb(0xE0, 0xE0, 0xE0));
        chip.setBackground(background);
        chip.setTextColor(chip.isSelected() ? Color.WHITE : Color.rgb(0x21, 0x21, 0x21));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int inner = maxWidth - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View chip = getChildAt(i);
            chip.measure(MeasureSpec.makeMeasureSpec(Math.max(inner, 0), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (x > 0 && x + chip.getMeasuredWidth() > inner) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            x += chip.getMeasuredWidth() + gap;
            widest = Math.max(widest, x - gap);
            rowHeight = Math.max(rowHeight, chip.getMeasuredHeight());
        }
        int width = widest + getPaddingLeft() + getPaddingRight();
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int inner = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View chip = getChildAt(i);
            int w = chip.getMeasuredWidth(), h = chip.getMeasuredHeight();
            if (x > 0 && x + w > inner) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            chip.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
