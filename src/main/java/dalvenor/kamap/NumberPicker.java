/*
 * Draws a horizontal row of a minus button, the number and a plus button. Each click asks for the
 * current value plus or minus one. setValue clamps the value to [min, max] and redraws the number.
 * Only clicks notify the listener; direct setValue, setMinValue and setMaxValue calls do not.
 */
package dalvenor.kamap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wybor liczby przyciskami "-" i "+" w granicach od min do max.
 */
public class NumberPicker extends LinearLayout {

	public interface ValueChangeListener {
		void onNumberPickerValueChange(NumberPicker picker, int value);
	}

	int min = 0;
	int max = 100;
	int wartosc = 0;
	TextView pole;
	ValueChangeListener sluchacz;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		Button minus = new Button(context);
		minus.setText("-");
		pole = new TextView(context);
		pole.setGravity(Gravity.CENTER);
		pole.setMinWidth(120);
		Button plus = new Button(context);
		plus.setText("+");
		addView(minus);
		addView(pole);
		addView(plus);
		minus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				zmien(wartosc - 1);
			}
		});
		plus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				zmien(wartosc + 1);
			}
		});
		pole.setText(Integer.toString(wartosc));
	}

	/**
	 * Reached only from the two buttons. The listener gets the clamped value, so a plus click at
	 * max still fires with the unchanged value.
	 */
	void zmien(int nowa) {
		setValue(nowa);
		if (sluchacz != null) {
			sluchacz.onNumberPickerValueChange(this, wartosc);
		}
	}

	/**
	 * Re-clamps the current value against the new bound without notifying the listener.
	 */
	public void setMinValue(int min) {
		this.min = min;
		setValue(wartosc);
	}

	public void setMaxValue(int max) {
		this.max = max;
		setValue(wartosc);
	}

	public void setValue(int value) {
		// With min 0 and max 100, 105 becomes 100 and -3 becomes 0. If min is above max, min wins:
		// with min 10 and max 5, 7 gives 10.
		wartosc = Math.max(min, Math.min(max, value));
		pole.setText(Integer.toString(wartosc));
	}

	public int getValue() {
		return wartosc;
	}

	public void setOnValueChangeListener(ValueChangeListener listener) {
		sluchacz = listener;
	}
}
