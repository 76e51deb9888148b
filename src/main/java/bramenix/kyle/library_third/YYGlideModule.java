package bramenix.kyle.library_third;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide的全局配置，注解处理器据此生成 GlideApp
 */
@GlideModule
public final class YYGlideModule extends AppGlideModule {
}
