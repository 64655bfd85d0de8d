/*
 * Converts a length typed in any one of seventeen unit fields into the other fields as the user
 * types. Each text change goes through onTextChanged, which sets a re-entry flag and calls
 * doTextChanged. doTextChanged finds the focused field's TextInputLayout and looks up its ratio in
 * LengthVO's measure map by the layout's resource id name. It then writes the converted value into
 * every other field whose LengthVO field name matches a view id. A double tap on any field copies
 * the text of the focused field to the clipboard.
 */
package com.dalteria.unit.converter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.utils.AndroidUtils;
import com.dalteria.myblechat.utils.StringUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.unit.converter.vo.LengthVO;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicBoolean;

public class LengthConverterFragment extends Fragment implements TextWatcher {
    /**
     * Bundle keys for the newInstance arguments; onCreate reads them back into mParam1 and
     * mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private TextInputLayout mCentimeter;
    private TextInputLayout mKilometer;
    private TextInputLayout mMeter;
    private TextInputLayout mMillimeter;
    private TextInputLayout mMicronmeter;
    private TextInputLayout mDecimeter;
    private TextInputLayout mLimeter;
    private TextInputLayout mZhangmeter;
    private TextInputLayout mChimeter;
    private TextInputLayout mCunmeter;
    private TextInputLayout mFenmeter;
    private TextInputLayout mmLimeter;
    private TextInputLayout engInch;
    private TextInputLayout engFoot;
    private TextInputLayout engYard;
    private TextInputLayout engFurlong;
    private TextInputLayout engMile;
    /**
     * The inflated root is kept so doTextChanged can look up target layouts by resource id.
     */
    private View hostView;
    // guards against re-entry while other fields are being updated
    private AtomicBoolean textEditing=new AtomicBoolean(false);

    public LengthConverterFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LengthConverterFragment.
     */
    public static LengthConverterFragment newInstance(String param1, String param2) {
        // Arguments go in a Bundle rather than constructor parameters because the framework
        // re-creates fragments through the empty constructor and restores only the arguments
        // Bundle.
        LengthConverterFragment fragment = new LengthConverterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        hostView = inflater.inflate(R.layout.fragment_length_converter, container, false);
        initWidgets(hostView);
        return hostView;
    }

    /**
     * Every id must resolve to a TextInputLayout that wraps an EditText, since the casts and
     * getEditText() calls below assume both.
     */
    private void initWidgets(final View view){
        mCentimeter = (TextInputLayout) view.findViewById(R.id.mCentimeter);
        engInch = (TextInputLayout) view.findViewById(R.id.engInch);
        mMeter = (TextInputLayout) view.findViewById(R.id.mMeter);
        engFoot = (TextInputLayout) view.findViewById(R.id.engFoot);
        mKilometer = (TextInputLayout) view.findViewById(R.id.mKilometer);
        mMillimeter = (TextInputLayout) view.findViewById(R.id.mMillimeter);
        mMicronmeter = (TextInputLayout) view.findViewById(R.id.mMicronmeter);
        mLimeter = (TextInputLayout) view.findViewById(R.id.mLimeter);
        mZhangmeter = (TextInputLayout) view.findViewById(R.id.mZhangmeter);
        mChimeter = (TextInputLayout) view.findViewById(R.id.mChimeter);
        mCunmeter = (TextInputLayout) view.findViewById(R.id.mCunmeter);
        mFenmeter = (TextInputLayout) view.findViewById(R.id.mFenmeter);
        mmLimeter = (TextInputLayout) view.findViewById(R.id.mmLimeter);
        engMile = (TextInputLayout) view.findViewById(R.id.engMile);
        engFurlong = (TextInputLayout) view.findViewById(R.id.engFurlong);
        mDecimeter = (TextInputLayout) view.findViewById(R.id.mDecimeter);
        engYard = (TextInputLayout) view.findViewById(R.id.engYard);

        // The fragment itself is the single TextWatcher for all fields, so onTextChanged cannot
        // tell from its arguments which field changed and relies on the focused view instead.
        mCentimeter.getEditText().addTextChangedListener(this);
        engInch.getEditText().addTextChangedListener(this);
        mMeter.getEditText().addTextChangedListener(this);
        engFoot.getEditText().addTextChangedListener(this);
        mKilometer.getEditText().addTextChangedListener(this);
        mMillimeter.getEditText().addTextChangedListener(this);
        mMicronmeter.getEditText().addTextChangedListener(this);
        mLimeter.getEditText().addTextChangedListener(this);
        mZhangmeter.getEditText().addTextChangedListener(this);
        mChimeter.getEditText().addTextChangedListener(this);
        mCunmeter.getEditText().addTextChangedListener(this);
        mFenmeter.getEditText().addTextChangedListener(this);
        mmLimeter.getEditText().addTextChangedListener(this);
        engMile.getEditText().addTextChangedListener(this);
        engFurlong.getEditText().addTextChangedListener(this);
        mDecimeter.getEditText().addTextChangedListener(this);
        engYard.getEditText().addTextChangedListener(this);

        // double tap copies the focused value to the clipboard
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Copies whichever field currently has focus, not necessarily the view the event
                // came from, and only when that view is a TextInputEditText.
                View focusedView = getActivity().getWindow().getDecorView().findFocus();
                if(focusedView instanceof TextInputEditText){
                    MyBLEChat.copyToClipboard(getContext(), ((TextInputEditText) focusedView).getText().toString());
                    ToastUtils.show(getContext(), "复制成功: "+((TextInputEditText) focusedView).getText().toString());
                }
                return true;
            }
        });
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's result means touch events it handles are consumed,
                // while the rest still reach the EditText's own handling for cursor and selection.
                return gestureDetector.onTouchEvent(event);
            }
        };
        mCentimeter.getEditText().setOnTouchListener(onTouchListener);
        engInch.getEditText().setOnTouchListener(onTouchListener);
        mMeter.getEditText().setOnTouchListener(onTouchListener);
        engFoot.getEditText().setOnTouchListener(onTouchListener);
        mKilometer.getEditText().setOnTouchListener(onTouchListener);
        mMillimeter.getEditText().setOnTouchListener(onTouchListener);
        mMicronmeter.getEditText().setOnTouchListener(onTouchListener);
        mLimeter.getEditText().setOnTouchListener(onTouchListener);
        mZhangmeter.getEditText().setOnTouchListener(onTouchListener);
        mChimeter.getEditText().setOnTouchListener(onTouchListener);
        mCunmeter.getEditText().setOnTouchListener(onTouchListener);
        mFenmeter.getEditText().setOnTouchListener(onTouchListener);
        mmLimeter.getEditText().setOnTouchListener(onTouchListener);
        engMile.getEditText().setOnTouchListener(onTouchListener);
        engFurlong.getEditText().setOnTouchListener(onTouchListener);
        mDecimeter.getEditText().setOnTouchListener(onTouchListener);
        engYard.getEditText().setOnTouchListener(onTouchListener);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Setting the other fields' text inside doTextChanged fires this callback again for each
        // of them. While the flag is set those calls return at once, so only the user's edit
        // drives a conversion. The finally block clears the flag even if the conversion throws;
        // otherwise every later edit would be ignored.
        if(textEditing.get())
            return;
        textEditing.set(true);
        try {
            doTextChanged(s);
        }finally {
            textEditing.set(false);
        }
    }

    protected void doTextChanged(CharSequence s) {
        // The changed text is attributed to the focused field. The source layout's resource id
        // name, such as "mCentimeter", is the key into LengthVO's measure map.
        View focusedView = getActivity().getWindow().getDecorView().findFocus();
        if(StringUtils.isDouble(s.toString()) && focusedView instanceof TextInputEditText){
            TextInputLayout sourceInputLayout = getTextInputLayout((TextInputEditText) focusedView);
            if(sourceInputLayout == null)
                return;
            String fieldName = AndroidUtils.getRFieldName("id", sourceInputLayout.getId(), getContext());
            LengthVO lengthVO = new LengthVO();
            BigDecimal sourceLength = new BigDecimal(s.toString());
            final BigDecimal ratio=new BigDecimal(LengthVO.getLengthMeasures().get(fieldName));
            // Converts to a common unit by multiplying by the source ratio, then divides by each
            // target's own ratio. For example, with a source ratio of 2, input 3 gives 6, and a
            // target with ratio 4 gets 6 / 4 = 1.500000 at scale 6, displayed as 1.5.
            final BigDecimal meterLen = sourceLength.multiply(ratio);
            // fields of LengthVO are named after the view ids of their inputs
            for(Field f : lengthVO.getClass().getDeclaredFields()){
                try {
                    Double _ratio = LengthVO.getLengthMeasures().get(f.getName());
                    if(_ratio==null)
                        continue;
                    // new BigDecimal(Double) keeps the exact binary value of the ratio, so the
                    // fixed scale of 6 with HALF_UP in the divide is what bounds the digits shown.
                    BigDecimal ratio0=new BigDecimal(_ratio);
                    BigDecimal v = meterLen.divide(ratio0, 6, RoundingMode.HALF_UP);
                    f.setAccessible(true);
                    f.set(lengthVO, v);

                    // Maps the field name back to a view id. The instanceof check skips names that
                    // resolve to no view, or to a view of another type, in this layout.
                    int viewId = AndroidUtils.getRFieldValue("id", f.getName(), getContext());
                    if(hostView.findViewById(viewId) instanceof TextInputLayout) {
                        TextInputLayout otherInputLayout = (TextInputLayout) hostView.findViewById(viewId);
                        // The source layout is skipped so the user's own text and cursor are not
                        // overwritten. stripTrailingZeros with toPlainString avoids output such as
                        // 1.500000 or 1E+3.
                        if(otherInputLayout!=null && sourceInputLayout!=otherInputLayout){
                            otherInputLayout.getEditText().setText(v.stripTrailingZeros().toPlainString());
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            Log.d(getTag(), lengthVO.toString());
        }
    }

    /**
     * Walks up the parent chain until it finds a TextInputLayout, since the edit text may sit
     * inside intermediate containers. It returns null once it reaches a parent that is not a View,
     * such as the top of the hierarchy.
     */
    private TextInputLayout getTextInputLayout(TextInputEditText editText){
        ViewParent parent = editText.getParent();
        while(parent instanceof View){
            if(parent instanceof TextInputLayout){
                return (TextInputLayout)parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
