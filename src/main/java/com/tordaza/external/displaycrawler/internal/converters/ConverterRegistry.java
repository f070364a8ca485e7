/*
 * Builds the table the crawler uses to turn a view's class into an empty model of the matching
 * kind. The constructor first registers fixed framework classes with their model constructors,
 * then adds Compose and Flutter host classes only where their model class resolved them by name.
 * Each entry wraps a model constructor in a ViewConverter, so every use of an entry yields a fresh
 * model. Because entries are keyed by exact class, the order of puts only matters when two puts
 * share a key: the later one replaces the earlier.
 */
package com.tordaza.external.displaycrawler.internal.converters;

import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterViewAnimator;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.tordaza.external.displaycrawler.internal.model.DisplayNode;
import com.tordaza.external.displaycrawler.internal.model.view.AbstractComposeViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.AdapterViewAnimatorModel;
import com.tordaza.external.displaycrawler.internal.model.view.AdapterViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.AndroidComposeViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.CheckedTextViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.ComposeViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.CompoundButtonModel;
import com.tordaza.external.displaycrawler.internal.model.view.FlutterEmbeddingViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.FlutterOLDViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.FlutterSurfaceViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.FlutterTextureViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.RadioGroupModel;
import com.tordaza.external.displaycrawler.internal.model.view.SurfaceViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.SwitchModel;
import com.tordaza.external.displaycrawler.internal.model.view.TextViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.TextureViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.ToggleButtonModel;
import com.tordaza.external.displaycrawler.internal.model.view.VideoViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.ViewGroupModel;
import com.tordaza.external.displaycrawler.internal.model.view.ViewModel;
import com.tordaza.external.displaycrawler.internal.model.view.WebViewModel;

import java.util.HashMap;
import java.util.function.Supplier;

/**
 * Maps a view class to the converter of its model. Lookups walk up a view's class hierarchy, so
 * the entry for View itself catches every view without a closer match.
 */
public final class ConverterRegistry {

    /**
     * One converter per exact class; HashMap.put replaces any earlier converter for the same key,
     * and entries added to this public map after construction take part like the built-in ones.
     */
    public final HashMap<Class<?>, ViewConverter<?, ?>> converters = new HashMap<>();

    public ConverterRegistry() {
        converters.put(View.class, new ViewConverter<View, ViewModel>(ViewModel::new));
        converters.put(ViewGroup.class, new ViewConverter<ViewGroup, ViewGroupModel>(ViewGroupModel::new));
        converters.put(TextView.class, new ViewConverter<TextView, TextViewModel>(TextViewModel::new));
        // Subclasses are listed beside their parents so they get their own model. With the
        // closest-match walk, a CheckedTextView maps to CheckedTextViewModel rather than
        // TextViewModel, and a Switch to SwitchModel rather than CompoundButtonModel.
        converters.put(CheckedTextView.class, new ViewConverter<CheckedTextView, CheckedTextViewModel>(CheckedTextViewModel::new));
        converters.put(CompoundButton.class, new ViewConverter<CompoundButton, CompoundButtonModel>(CompoundButtonModel::new));
        converters.put(Switch.class, new ViewConverter<Switch, SwitchModel>(SwitchModel::new));
        converters.put(ToggleButton.class, new ViewConverter<ToggleButton, ToggleButtonModel>(ToggleButtonModel::new));
        converters.put(RadioGroup.class, new ViewConverter<RadioGroup, RadioGroupModel>(RadioGroupModel::new));
        // AdapterView is generic, so its raw type is used; the converter needs only the class, not
        // its item type.
        converters.put(AdapterView.class, new ViewConverter<AdapterView, AdapterViewModel>(AdapterViewModel::new));
        converters.put(AdapterViewAnimator.class, new ViewConverter<AdapterViewAnimator, AdapterViewAnimatorModel>(AdapterViewAnimatorModel::new));
        converters.put(SurfaceView.class, new ViewConverter<SurfaceView, SurfaceViewModel>(SurfaceViewModel::new));
        // VideoView extends SurfaceView, so this entry keeps it from falling back to
        // SurfaceViewModel.
        converters.put(VideoView.class, new ViewConverter<VideoView, VideoViewModel>(VideoViewModel::new));
        converters.put(TextureView.class, new ViewConverter<TextureView, TextureViewModel>(TextureViewModel::new));
        converters.put(WebView.class, new ViewConverter<WebView, WebViewModel>(WebViewModel::new));
        // Compose and Flutter classes are looked up by name; a class that is not on the class
        // path leaves sViewClass null and gets no entry.
        putIfFound(AbstractComposeViewModel.sViewClass, AbstractComposeViewModel::new);
        // A host class that is also a subclass of one registered above still gets its own model
        // here, since its exact class is its closest match.
        putIfFound(ComposeViewModel.sViewClass, ComposeViewModel::new);
        putIfFound(AndroidComposeViewModel.sViewClass, AndroidComposeViewModel::new);
        putIfFound(FlutterEmbeddingViewModel.sViewClass, FlutterEmbeddingViewModel::new);
        putIfFound(FlutterOLDViewModel.sViewClass, FlutterOLDViewModel::new);
        putIfFound(FlutterSurfaceViewModel.sViewClass, FlutterSurfaceViewModel::new);
        putIfFound(FlutterTextureViewModel.sViewClass, FlutterTextureViewModel::new);
    }

    /**
     * The view type is plain View because these classes are known only at runtime.
     */
    private <M extends DisplayNode> void putIfFound(Class<?> viewClass, Supplier<M> factory) {
        // HashMap accepts a null key, so without this check every missing library would add, and
        // overwrite, a single entry under null.
        if (viewClass != null) {
            converters.put(viewClass, new ViewConverter<View, M>(factory));
        }
    }
}
