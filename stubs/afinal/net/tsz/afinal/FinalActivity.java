/*
 * Stand-in for afinal's FinalActivity (the afinal library is not served here): an Activity whose
 * setContentView fills the @ViewInject fields and wires their click methods.
 */
package net.tsz.afinal;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FinalActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initInjectedView(this, getWindow().getDecorView());
	}

	public static void initInjectedView(final Object holder, View root) {
		for (Class<?> c = holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				View view = root.findViewById(inject.id());
				try {
					field.setAccessible(true);
					field.set(holder, view);
				} catch (Exception e) {
					throw new IllegalStateException("cannot inject " + field.getName(), e);
				}
				// This stub wires only click; afinal's own FinalActivity also wires longClick,
				// itemClick, itemLongClick and select.
				if (view != null && inject.click().length() > 0) {
					view.setOnClickListener(clickListener(holder, inject.click()));
				}
			}
		}
	}

	private static View.OnClickListener clickListener(final Object holder, final String name) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Method method = holder.getClass().getMethod(name, View.class);
					method.invoke(holder, v);
				} catch (java.lang.reflect.InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof RuntimeException) {
						throw (RuntimeException) cause;
					}
					throw new IllegalStateException(cause);
				} catch (NoSuchMethodException e) {
					Log.e("FinalActivity", "no public " + name + "(View) in " + holder.getClass().getName());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}
}
