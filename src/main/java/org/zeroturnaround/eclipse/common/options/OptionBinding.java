/*
 * Two-way bindings between SWT widgets and IOption values. Each bind method first copies the
 * option's current value into the widget. It then adds a widget listener that writes user edits
 * back with setValue, and an option listener that pushes later backend changes into the widget.
 * Every option listener goes through bindListener, which wraps it to run through
 * EclipseUtil.runInUiThread and records it in the BindingContext. bindView is the one-way variant,
 * feeding a Label through a formatting function.
 */
package org.zeroturnaround.eclipse.common.options;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.zeroturnaround.eclipse.jrebel.config.Function1;
import org.zeroturnaround.eclipse.jrebel.config.IOption;
import org.zeroturnaround.eclipse.jrebel.config.IValueChangedListener;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;
import org.zeroturnaround.eclipse.util.EclipseUtil;

@SuppressWarnings("all")
public class OptionBinding {

  /**
   * Binds a check box to a Boolean option. The first setSelection unboxes getValue, so the option
   * must hold a non-null value when it is bound.
   */
  public static void bind(final BindingContext context, final Button button, final IOption<Boolean> option) {
    button.setSelection(option.getValue());
    button.addSelectionListener( new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        boolean value = ((Button)e.widget).getSelection();
        option.setValue(value);
      }
    });

    // apply changes in backend variables to UI
    OptionBinding.bindListener(context, option, (new IValueChangedListener<Boolean>() {
      public void valueChanged(IOption<Boolean> valueChangedOption) {
        button.setSelection(valueChangedOption.getValue());
      }
    }));
  }

  // unidirectional binding
  public static <T> void bindView(BindingContext context, final Label label, final IOption<T> option, final Function1<T,String> viewFunc) {

    // The label is refreshed by applying viewFunc to each new value, and there is no path that
    // writes back to the option.
    label.setText (viewFunc.apply(option.getValue()));

    // apply changes in backend variables to UI
    OptionBinding.bindListener(context, option, (new IValueChangedListener<T>() {
      public void valueChanged(IOption<T> option) {
        String viewValue = viewFunc.apply(option.getValue());
        label.setText(viewValue);
      }
    }));
  }

  /**
   * Binds a file option to the component's text field, where an empty string in the field and a
   * null File stand for each other.
   */
  public static void bind(BindingContext context, final FileSelectionComponent fileCustom, final IOption<File> option) {

    final Text text = fileCustom.getLocationText();

    if (option.getValue() == null) {
      text.setText("");
    } else {
      text.setText(option.getValue().getAbsolutePath());
    }
    // The modify listener below is not registered yet, so this event does not write the initial
    // value back into the option.
    text.notifyListeners(SWT.Modify, null); // forces link enabling/disabling

    // Set while the modify listener writes the option. When the option callback runs while it is
    // true, the absolute-path echo is skipped, so the text being typed is not rewritten (for
    // example a relative lib/a.jar into its absolute path).
    final AtomicBoolean updating = new AtomicBoolean(false);

    // apply changes to backend variable
    text.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        String value = text.getText();
        try {
          updating.set(true);
          // Empty text clears the option instead of storing a File with an empty path.
          if (value.length() > 0) {
            option.setValue(new File(value));
          } else {
            option.setValue(null); // clear file name
          }
        } finally {
          updating.set(false);
        }
      }
    });

    // apply changes in backend variables to UI
    OptionBinding.bindListener(context, option, (new IValueChangedListener<File>() {

      @Override
      public void valueChanged(IOption<File> option) {
        File value = option.getValue();
        // A null value always clears the field, even during an edit. A non-null value is written
        // only when the change did not come from this field.
        if (value == null) {
          text.setText("");
        } else if (!updating.get()) {
          text.setText(value.getAbsolutePath());
        }
      }
    }));

  }


  /**
   * The initial setSelection unboxes the option value, so a null value cannot be bound here.
   */
  public static void bind(final BindingContext context, final Scale scale, final IOption<Integer> option) {
    scale.setSelection(option.getValue());
    scale.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        int value = scale.getSelection();
        option.setValue(value);
      }
    });

    OptionBinding.bindListener(context, option, changedOption -> {
      scale.setSelection (changedOption.getValue());
    });
  }

  /**
   * The option is normalised before display: the clamped value is written back, so the option and
   * the spinner agree from the start. For example, with range 0..10 and a stored 15, both become
   * 10.
   */
  public static void bind(final BindingContext context, final Spinner spinner, final IOption<Integer> option) {

    final int value = clampValue(spinner, option);
    option.setValue(value);
    spinner.setSelection(value);

    // apply changes to backend variable
    spinner.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        int value = spinner.getSelection();
        option.setValue(value);
      }
    });

    // apply changes in backend variables to UI
    OptionBinding.bindListener(context, option, (new IValueChangedListener<Integer>() {
      // Backend changes are clamped the same way. When the value is already in range, setValue
      // repeats the same value.
      public void valueChanged(IOption<Integer> option) {
        int value = clampValue(spinner, option);
        option.setValue(value);
        spinner.setSelection(value);
      }
    }));

  }

  /**
   * Limits the option value to the spinner's range. With min 1 and max 60, a value of 0 gives 1
   * and 90 gives 60, while null falls back to the spinner's current selection.
   */
  private static int clampValue(final Spinner spinner, final IOption<Integer> option) {
    Integer value = option.getValue();
    if (value == null) {
      // null value = keep the spinner's current selection
      value = spinner.getSelection();
    } else if (value > spinner.getMaximum()) {
      value = spinner.getMaximum();
    } else if (value < spinner.getMinimum()) {
      value = spinner.getMinimum();
    }
    return value;
  }

  /**
   * Every widget update triggered by an option change is passed to the UI thread through this
   * wrapper, whatever thread changes the option.
   */
  public static <T> void bindListener(final BindingContext context, final IOption<T> option, final IValueChangedListener<T> listener) {

    final IValueChangedListener<T> uiListener = o -> {
      EclipseUtil.runInUiThread(() -> {
        listener.valueChanged(o);
      });
    };

    option.addValueChangedListener(uiListener);
    // The context records the wrapper rather than the original listener, because the wrapper is
    // the instance registered on the option.
    context.add(new BindingContext.OptionValueListenerBinding<T>(option, uiListener));

  }
}
