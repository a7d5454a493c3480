/*
 * Shows one metric as a title plus a chart image loaded in two steps. The caller sends the raw
 * Flurry response to getResponseHandler. That handler parses it, and parseFlurryResponse has the
 * subclass build the chart and title, then starts GoogleChartRequestService with a second
 * Messenger. Its reply shows the bitmap or an error. Each outcome, success or failure, hides the
 * spinner and tells the OnFinishLoadingListener, naming this view by toString.
 */
package de.calrirel.circa.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calrirel.circa.R;
import de.calrirel.circa.googlechartapi.Chart;
import de.calrirel.circa.models.flurryapi.FlurryParser;
import de.calrirel.circa.models.flurryapi.Metric;
import de.calrirel.circa.services.GoogleChartRequestService;
import de.calrirel.fundament.App;
import de.calrirel.fundament.Globals;
import de.calrirel.fundament.cache.persistent.PersistantBitmapCache;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MetricView extends FrameLayout {
  /**
   * Created with the no-argument Handler constructor, so it binds to the constructing thread's
   * Looper; construct the view on the UI thread.
   */
  private Handler responseHandler;
  
  private TextView tvTitle;
  private RelativeLayout rlLoading;
  private TextView tvError;
  protected ImageView ivChart;
  private OnFinishLoadingListener listener;
  
  public interface OnFinishLoadingListener {
    void onFinishLoading(String metricName);
  }
  
  public interface MetricCharacteristic {
    /** modifies chart according to expected metric-characteristic */
    void applyChartParams(Chart c, JSONObject metric, String period, String[] legends, String[] labels);
  }
  
  /**
   * Optional; when set, it adjusts the chart after createChart and before the chart request
   * starts.
   */
  private MetricCharacteristic characteristic;
  
  private String chartQuery;
  protected Metric metric;
  
  /**
   * Set in parseFlurryResponse right before createChart, so subclasses may read them only there.
   */
  protected int chartHeight, chartWidth;
  protected int chartFontSize;
  
  protected int offsetSmall;
  
  public MetricView(Context context, Metric metric, String chartQuery) {
    super(context);
    this.metric = metric;
    this.chartQuery = chartQuery;
    
    setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    
    // The offsetSmall dimension is rounded to whole pixels and used as padding on all four sides.
    offsetSmall = Math.round(context.getResources().getDimension(R.dimen.offsetSmall));
    setPadding(offsetSmall, offsetSmall, offsetSmall, offsetSmall);
    
    addView(LayoutInflater.from(context).inflate(R.layout.metricview, null));
    tvTitle = (TextView) findViewById(R.id.tvTitle);
    tvError = (TextView) findViewById(R.id.tvError);
    tvError.setVisibility(GONE);
    rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
    rlLoading.setVisibility(VISIBLE);
    ivChart = (ImageView) findViewById(R.id.ivChart);
    
    // Every catch below shows an error in place of the spinner and still reports the view as
    // finished, so a listener waiting for all views is not left hanging.
    responseHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        try {
          // msg.obj must be the Flurry response String; a ClassCastException is not caught here.
          JSONObject metric = new FlurryParser().parse((String) msg.obj);
          parseFlurryResponse(metric);
        } catch (JSONException e) {
          Globals.error(e);
          setErrorMessage(getContext().getString(R.string.flurryNotReachable)); // seems to be an error-page
          if (listener != null) listener.onFinishLoading(MetricView.this.toString());
        } catch (FlurryParser.FlurryException e) {
          Globals.error(e);
          setErrorMessage(e.getMessage());
          if (listener != null) listener.onFinishLoading(MetricView.this.toString());
        } catch (NullPointerException e) {
          Globals.error(e);
          setErrorMessage(getContext().getString(R.string.flurryNotReachable));
          if (listener != null) listener.onFinishLoading(MetricView.this.toString());
        }
      }
    };
  }
  
  private void setErrorMessage(String msg) {
    rlLoading.setVisibility(GONE);
    tvError.setText(msg);
    tvError.setVisibility(VISIBLE);
  }
  
  private void parseFlurryResponse(JSONObject metric) {
    // The chart size is the image's measured size minus its padding; for example, a 300 px high
    // view with 10 px padding top and bottom gives chartHeight 280. It reads the laid-out size,
    // which is 0 before layout.
    chartHeight = ivChart.getHeight() - ivChart.getPaddingTop() - ivChart.getPaddingBottom();
    chartWidth = ivChart.getWidth() - ivChart.getPaddingLeft() - ivChart.getPaddingRight();
    
    // createChart runs first because subclasses fill the fields that createTitle, getLegends and
    // getLabels return.
    Chart c = createChart(chartQuery, metric);
    setTitle(createTitle(metric));
    
    if (characteristic != null)
      characteristic.applyChartParams(c, metric, this.metric.getPeriod(), getLegends(metric), getLabels(metric));
    
    Intent i = new Intent(App.getApp(), GoogleChartRequestService.class);
    i.putExtra(GoogleChartRequestService.EXTRA_PARAMS, c.getParamsString());
    // This Handler also binds to the current thread's Looper, so the reply is handled on the
    // thread that parsed the response.
    i.putExtra(GoogleChartRequestService.EXTRA_MESSENGER, new Messenger(new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // A failed chart request is answered without a bitmap.
        if (msg.obj == null) setErrorMessage(getContext().getString(R.string.chartNotReachable));
        else setChartBitmap((Bitmap) msg.obj);
        if (listener != null) listener.onFinishLoading(MetricView.this.toString());
      }
    }));
    App.getApp().startService(i);
  }
  
  abstract Chart createChart(String chartQuery, JSONObject metric);
  abstract String createTitle(JSONObject metric);       // view has direct access to Metric
  abstract String[] getLegends(JSONObject metric);
  abstract String[] getLabels(JSONObject metric);
  
  public Handler getResponseHandler() { return responseHandler; }
  
  @Override
  public void setOnLongClickListener(final View.OnLongClickListener l) {
    super.setOnLongClickListener(l);
    if (l == null) {
      ivChart.setClickable(false);
      ivChart.setOnLongClickListener(null);
    } else {
      ivChart.setClickable(true);
      ivChart.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          l.onLongClick(MetricView.this);
          return true;
        }
      });
    }
  }
  
  @Override
  public void setOnClickListener(final View.OnClickListener l) {
    super.setOnClickListener(l);
    if (l == null) {
      ivChart.setClickable(false);
      ivChart.setOnClickListener(null);
    } else {
      ivChart.setClickable(true);
      ivChart.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          l.onClick(MetricView.this);
        }
      });
    }
  }
  
  public void setOnFinishLoadingListener(OnFinishLoadingListener l) {
    this.listener = l;
  }
  
  protected void setTitle(String title) { tvTitle.setText(title); }
  
  public String getTitle() { return tvTitle.getText().toString(); }
  
  private void setChartBitmap(Bitmap b) {
    ivChart.setImageBitmap(b);
    // Two seconds after the image is set, pixel (1,1) is checked for
    // PersistantBitmapCache.REDRAW_INDICATOR_COLOR; if it matches, the view is redrawn and the
    // pixel is cleared to 0.
    ivChart.postDelayed(new Runnable() {
      @Override
      public void run() {
        Bitmap b = ((BitmapDrawable) ivChart.getDrawable()).getBitmap();
        Globals.log("is indicator? " + (b.getPixel(1, 1) == PersistantBitmapCache.REDRAW_INDICATOR_COLOR));
        if (b.getPixel(1, 1) == PersistantBitmapCache.REDRAW_INDICATOR_COLOR) {
          ivChart.invalidate();
          b.setPixel(1, 1, 0);
        }
      }
    }, 2000);
    rlLoading.setVisibility(GONE);
  }
  
  public Bitmap getChartBitmap() { return ((BitmapDrawable) ivChart.getDrawable()).getBitmap(); }
  
  /** Names the view while it loads (Statistics tracks it so), the same before and after layout. */
  @Override
  public String toString() { return getClass().getName() + "@" + Integer.toHexString(hashCode()); }
  
  public Metric getMetric() { return metric; }
  
  public void setMetricCharacteristic(MetricCharacteristic mc) { this.characteristic = mc; }
}
