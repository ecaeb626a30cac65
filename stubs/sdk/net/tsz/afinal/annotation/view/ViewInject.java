// Stand-in for afinal's ViewInject: marks a field to be bound to the view of that id, and names its click handler.
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	int id();

	/**
	 * afinal's ViewInject also has longClick, itemClick, itemLongClick and select; this stub has
	 * click only.
	 */
	String click() default "";
}
