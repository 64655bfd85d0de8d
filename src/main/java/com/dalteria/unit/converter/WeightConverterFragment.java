/*
 * Converts a weight typed into any one unit field into every other supported unit, going through
 * kilograms with the conversion table in WeightVO. Each text field reports changes to this
 * fragment as a TextWatcher. The focused field is then matched to a table key through the resource
 * entry name of its TextInputLayout id. Each other layout is found by the matching WeightVO field
 * name and rewritten. A shared flag stops those rewrites from starting new conversions. A double
 * tap on any field copies its text to the clipboard and shows a toast.
 */
package com.dalteria.unit.converter;

import android.content.Context;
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
import com.dalteria.unit.converter.vo.WeightVO;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 重量单位转换 支持的计量单位：<br>
 * 1、米制（公制）<br>
 * 2、老祖宗 中国2<br>
 * 3、英制<br>
 * 4、美制/（美国习惯制）<br>
 * 5、Troy
 */
public class WeightConverterFragment extends Fragment implements TextWatcher {

    /**
     * Inflated root kept after onCreateView so doTextChanged can find target layouts by resource
     * id.
     */
    private android.view.View hostView;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled from the arguments in onCreate; nothing else in this class reads them.
     */
    private String mParam1;
    private String mParam2;

    // 吨
    private TextInputLayout mTon;
    // 千克(kg 公斤)
    private TextInputLayout mKilogram;
    // 克
    private TextInputLayout mGram;
    // 毫克
    private TextInputLayout mMilligram;

    /**
     * "斤"表示0.5千克
     */
    private TextInputLayout cJin;
    // 担
    private TextInputLayout cDan;
    // 两
    private TextInputLayout cLiang;
    // 钱
    private TextInputLayout cQian;

    /**
     * These names are used exactly as written as layout ids and as WeightVO field and table keys,
     * so renaming one means renaming all three.
     */
    private TextInputLayout avdpPound;
    private TextInputLayout briTon;
    private TextInputLayout usTon;
    private TextInputLayout briCWT;
    private TextInputLayout usCWT;
    private TextInputLayout briStone;
    private TextInputLayout avdpOunce;
    private TextInputLayout avdpDram;
    private TextInputLayout avdpGrain;

    private TextInputLayout troyPound;
    private TextInputLayout troyOunce;
    private TextInputLayout troyDWT;
    private TextInputLayout troyGrain;

    /**
     * The system recreates fragments through this no-argument constructor, so arguments must go
     * through newInstance instead.
     */
    public WeightConverterFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment WeightConverter.
     */
    public static WeightConverterFragment newInstance(String param1, String param2) {
        // Arguments go into a Bundle so they survive the fragment being recreated.
        WeightConverterFragment fragment = new WeightConverterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was built with the plain constructor instead of newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        hostView = inflater.inflate(R.layout.fragment_weight_converter, container, false);
        // Listeners are attached here, so the view is live as soon as it is returned.
        initWidgets(hostView);
        return hostView;
    }

    private void initWidgets(View view){
        mTon = view.findViewById(R.id.mTon);
        mKilogram = view.findViewById(R.id.mKilogram);
        mGram = view.findViewById(R.id.mGram);
        mMilligram = view.findViewById(R.id.mMilligram);

        cJin = view.findViewById(R.id.cJin);
        cDan = view.findViewById(R.id.cDan);
        cLiang = view.findViewById(R.id.cLiang);
        cQian = view.findViewById(R.id.cQian);

        avdpPound = view.findViewById(R.id.avdpPound);
        briTon = view.findViewById(R.id.briTon);
        usTon = view.findViewById(R.id.usTon);
        briCWT = view.findViewById(R.id.briCWT);
        usCWT = view.findViewById(R.id.usCWT);
        briStone = view.findViewById(R.id.briStone);
        avdpOunce = view.findViewById(R.id.avdpOunce);
        avdpDram = view.findViewById(R.id.avdpDram);
        avdpGrain = view.findViewById(R.id.avdpGrain);

        troyPound = view.findViewById(R.id.troyPound);
        troyOunce = view.findViewById(R.id.troyOunce);
        troyDWT = view.findViewById(R.id.troyDWT);
        troyGrain = view.findViewById(R.id.troyGrain);

        // One watcher instance serves every field, so the change callbacks cannot tell which field
        // fired from their arguments. doTextChanged works this out from window focus instead.
        mTon.getEditText().addTextChangedListener(this);
        mKilogram.getEditText().addTextChangedListener(this);
        mGram.getEditText().addTextChangedListener(this);
        mMilligram.getEditText().addTextChangedListener(this);

        cJin.getEditText().addTextChangedListener(this);
        cDan.getEditText().addTextChangedListener(this);
        cLiang.getEditText().addTextChangedListener(this);
        cQian.getEditText().addTextChangedListener(this);

        avdpPound.getEditText().addTextChangedListener(this);
        briTon.getEditText().addTextChangedListener(this);
        usTon.getEditText().addTextChangedListener(this);
        briCWT.getEditText().addTextChangedListener(this);
        usCWT.getEditText().addTextChangedListener(this);
        briStone.getEditText().addTextChangedListener(this);
        avdpOunce.getEditText().addTextChangedListener(this);
        avdpDram.getEditText().addTextChangedListener(this);
        avdpGrain.getEditText().addTextChangedListener(this);

        troyPound.getEditText().addTextChangedListener(this);
        troyOunce.getEditText().addTextChangedListener(this);
        troyDWT.getEditText().addTextChangedListener(this);
        troyGrain.getEditText().addTextChangedListener(this);

        // The copied text comes from whichever view holds focus in the window. Returning true
        // consumes the second tap of a double tap.
        GestureDetector gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                View currentEdit = getActivity().getWindow().getDecorView().findFocus();
                if(currentEdit instanceof TextInputEditText){
                    Context context = getContext();
                    MyBLEChat.copyToClipboard(context, ((TextInputEditText)currentEdit).getText().toString());
                    ToastUtils.show(getContext(), "复制成功: "+((TextInputEditText)currentEdit).getText().toString());
                }
                return true;
            }
        });

        // Returns false for ordinary touches, so the EditText still handles them. Only the event
        // that completes a double tap is consumed.
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        mTon.getEditText().setOnTouchListener(listener);
        mKilogram.getEditText().setOnTouchListener(listener);
        mGram.getEditText().setOnTouchListener(listener);
        mMilligram.getEditText().setOnTouchListener(listener);

        cJin.getEditText().setOnTouchListener(listener);
        cDan.getEditText().setOnTouchListener(listener);
        cLiang.getEditText().setOnTouchListener(listener);
        cQian.getEditText().setOnTouchListener(listener);

        avdpPound.getEditText().setOnTouchListener(listener);
        briTon.getEditText().setOnTouchListener(listener);
        usTon.getEditText().setOnTouchListener(listener);
        briCWT.getEditText().setOnTouchListener(listener);
        usCWT.getEditText().setOnTouchListener(listener);
        briStone.getEditText().setOnTouchListener(listener);
        avdpOunce.getEditText().setOnTouchListener(listener);
        avdpDram.getEditText().setOnTouchListener(listener);
        avdpGrain.getEditText().setOnTouchListener(listener);

        troyPound.getEditText().setOnTouchListener(listener);
        troyOunce.getEditText().setOnTouchListener(listener);
        troyDWT.getEditText().setOnTouchListener(listener);
        troyGrain.getEditText().setOnTouchListener(listener);
    }

    /**
     * Re-entry guard shared by all fields; every watcher callback here runs on the UI thread.
     */
    private AtomicBoolean textEditing = new AtomicBoolean(false);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 其它输入框被程序更新时不再触发换算
        if(textEditing.get()){
            return;
        }
        textEditing.set(true);
        try{
            doTextChanged(s);
        }finally {
            textEditing.set(false);
        }
    }

    protected void doTextChanged(CharSequence s){
        /**
         * 这里需要我们核对过度灵活的输入，这里不管他，就计算
         */
        View currentEdit = getActivity().getWindow().getDecorView().findFocus();
        // Text rejected by StringUtils.isDouble leaves every other field unchanged. Changes made
        // while no TextInputEditText has focus are also ignored.
        if(!StringUtils.isDouble(s.toString()) || !(currentEdit instanceof TextInputEditText)){
            return;
        }
        // Null when the edit text has no TextInputLayout ancestor, in which case there is no key
        // to look up.
        TextInputLayout currentInputLayout = getTextInputLayout((TextInputEditText)currentEdit);
        if(currentInputLayout == null){
            return;
        }

        // The entry name, for example "cJin", is the key into WeightVO's table of kilograms per
        // unit.
        String fieldName = AndroidUtils.getRFieldName("id", currentInputLayout.getId(), getContext());
        WeightVO toVO = new WeightVO();

        // The source value is turned into kilograms.
        BigDecimal currentMeasure = new BigDecimal(s.toString()).multiply(new BigDecimal(WeightVO.getWeightMeasures().get(fieldName)));

        // 获取所有的属性
        Field[] fields = toVO.getClass().getDeclaredFields();
        // getDeclaredFields also returns the static table field; it has no entry in the table, so
        // it is skipped.
        for(Field field : fields){
            BigDecimal value;
            try {
                // 计算
                Double measure = WeightVO.getWeightMeasures().get(field.getName());
                if(measure == null){
                    // 跳过没有换算系数的属性（如静态的换算表）
                    continue;
                }
                // Example with input 2 in cJin: 2 × 0.5 = 1 kg. For mGram this gives 1 / 0.001 =
                // 1000.000000, and for avdpPound 1 / 0.45359237 = 2.204623. Only this divide
                // rounds, to six places HALF_UP; new BigDecimal(double) keeps the full binary
                // expansion of each factor.
                value = currentMeasure.divide(new BigDecimal(measure), 6, RoundingMode.HALF_UP);
                field.setAccessible(true);
                field.set(toVO, value);
                int id = AndroidUtils.getRFieldValue("id", field.getName(), getContext());
                if(hostView.findViewById(id) instanceof TextInputLayout){
                    TextInputLayout to = hostView.findViewById(id);
                    // Skipping the source layout keeps the user's own text and cursor from being
                    // replaced mid-typing.
                    if(to != null && currentInputLayout != to){
                        // Without these steps 1000.000000 would show as written.
                        // stripTrailingZeros alone gives 1E+3, so toPlainString turns it back into
                        // "1000".
                        value = value.stripTrailingZeros();
                        to.getEditText().setText(value.toPlainString());
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // The filled WeightVO is used only for this debug log.
        Log.d(this.getTag(), toVO.toString());
    }

    /**
     * Walks ancestors because the edit text usually sits inside an inner container of the
     * TextInputLayout. The loop ends with null once the parent is no longer a View, at the top of
     * the hierarchy.
     */
    private TextInputLayout getTextInputLayout(TextInputEditText editText){
        ViewParent parent = editText.getParent();
        while(parent instanceof View){
            if(parent instanceof TextInputLayout){
                return (TextInputLayout) parent;
            }else{
                parent = parent.getParent();
            }
        }
        return null;
    }

    /**
     * Required by TextWatcher but unused, like beforeTextChanged; all work happens in
     * onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }
}
