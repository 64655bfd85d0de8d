/*
 * Non-scrolling GridView that draws light divider lines between its cells. After the children
 * draw, it takes the column count from the width of the first child. It draws a right line for
 * every cell except those in the last column, and a bottom line for every cell except those in the
 * last row. When the last row is partly filled, it also draws right lines across the empty slots.
 * onMeasure gives it a very large AT_MOST height, so every row is laid out.
 */
package com.dalteria.common.widgets.gridgrag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**自定义的网格视图*/
public class MyGridView extends GridView{

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**分发绘制*/
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

       // Needs at least one child, since the first child's width sets the column count.
       if(this.getChildAt(0)!=null){
          View line=getChildAt(0);
          // 获取有多少列
          int columns=getWidth()/line.getWidth();
           // 获取GridView中总共有多少 item
           int childCount=getChildCount();
           // 获取行数
           int rowCount=(childCount%columns)==0?(childCount/columns):(childCount/columns+1);

           // Number of cells before the last row. With 10 children and 3 columns, rowCount is 4
           // and stopY is 9, so cells 1–9 get bottom lines and cell 10 does not.
           int stopY=(rowCount-1)*columns;
           // Each divider is two 1px strokes one pixel apart, drawn in the same color.
           Paint rightPaint=new Paint();
           Paint bottomPaint=new Paint();
           rightPaint.setStyle(Paint.Style.STROKE);
           bottomPaint.setStyle(Paint.Style.STROKE);
           rightPaint.setStrokeWidth(1);
           bottomPaint.setStrokeWidth(1);
           rightPaint.setColor(Color.parseColor("#f0f0ed"));
           bottomPaint.setColor(Color.parseColor("#f0f0ed"));
           for(int i=0;i<childCount;i++){
              View cellView=getChildAt(i);
              // With 3 columns, indices 2, 5 and 8 are in the last column and get no right line.
              if((i+1)%columns!=0){
                  // 画每个item的右边线
                  canvas.drawLine(cellView.getRight(),
                        cellView.getTop(), cellView.getRight(),
                        cellView.getBottom(), rightPaint);
                  //画每个item的右边线(偏右1px)
                  canvas.drawLine(cellView.getRight()+1,
                          cellView.getTop(), cellView.getRight()+1,
                          cellView.getBottom(), bottomPaint);
              }
               if((i+1)<=stopY){
                   //画每个item的底部线
                   canvas.drawLine(cellView.getLeft(),
                           cellView.getBottom(), cellView.getRight(),
                           cellView.getBottom(), rightPaint);
                   //画每个item的底部线(偏下1px)
                   canvas.drawLine(cellView.getLeft(),
                           cellView.getBottom()+1, cellView.getRight(),
                           cellView.getBottom()+1, bottomPaint);
               }
           }
           // With 10 children and 3 columns, 10 % 3 is 1, so the loop runs twice: first at the
           // last cell's right edge, then one cell width further right.
           if(childCount%columns!=0){
                   // 最后一行未满时，补画空缺位置的右边线
               for(int j=0;j<(columns-childCount%columns);j++){
                   View lastView = getChildAt(childCount-1);
                   canvas.drawLine(lastView.getRight() +lastView.getWidth() * j,
                           lastView.getTop(), lastView.getRight()+ lastView.getWidth() * j,
                           lastView.getBottom(), rightPaint);
                   //画每个item的右边线(偏右1px)
                   canvas.drawLine(lastView.getRight() +lastView.getWidth() * j+1,
                           lastView.getTop(), lastView.getRight()+ lastView.getWidth() * j+1,
                           lastView.getBottom(), bottomPaint);
               }
           }
       }
}

    //进行二次测量，让gridview展开全部高度
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a bound of Integer.MAX_VALUE >> 2 fits MeasureSpec's size bits and lets the
        // grid take its whole content height.
        int heightMeasureSpec_custom = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);//只要保证这里面的高度足够高，能装下gridview的就好了
        super.onMeasure(widthMeasureSpec, heightMeasureSpec_custom);
    }
}
