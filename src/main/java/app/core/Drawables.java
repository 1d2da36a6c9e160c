package app.core;

import com.au79.monitor.R;

/**
 * 界面用到的图片资源 id。
 */
public abstract class Drawables {
  /** 顶栏品牌 logo。 */
  public static final int brand_logo = R.drawable.brand_logo;
}
