/*
 * Adds one throwable to another's suppressed list through Throwable.addSuppressed, found by
 * reflection once when the nested holder class is first used, and creates a Kotlin Random. If no
 * addSuppressed taking one Throwable is found, adding does nothing. Any exception from the checks
 * or the reflective call is rethrown unchecked.
 */
package support.throwable;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

/**
 * Helper class used for managing suppressed exceptions.
 */
public class SuppressionHelper {

   /**
    * <p>
    * Adds the specified Throwable to the list of suppressed exceptions of the specified cause Throwable.
    *
    * @param cause     the cause Throwable that suppressed exception is added to,
    * @param exception the exception to add to the list of suppressed exceptions of the cause Throwable.
    */
   public void addSuppressed(Throwable cause, Throwable exception) {
      // Null arguments fail the Intrinsics checks. Exceptions thrown by addSuppressed itself
      // arrive wrapped in InvocationTargetException, and all of them leave through rethrow without
      // being declared.
      try {
         Intrinsics.checkParameterIsNotNull(cause, "cause");
         Intrinsics.checkParameterIsNotNull(exception, "exception");

         // The first read of this field runs the static lookup in SuppressedMethods.
         final Method selectedAddSuppressedMethod = SuppressedMethods.addSuppressedMethod;
         if (selectedAddSuppressedMethod != null) {
            selectedAddSuppressedMethod.invoke(cause, exception);
         }
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   /**
    * Each call returns a new instance.
    */
   public Random defaultPlatformRandom() {
      return new FallbackThreadLocalRandom();
   }

   /**
    * Holds the methods found when the class is initialized; each stays null when no method
    * matches.
    */
   private static final class SuppressedMethods {
      public static final SuppressedMethods instance = new SuppressedMethods();

      public static final Method addSuppressedMethod;

      public static final Method getSuppressedMethod;

      static {
         final Method[] throwableMethods = Throwable.class.getMethods();
         Intrinsics.checkExpressionValueIsNotNull(throwableMethods, "throwableMethods");

         Method selectedAddSuppressedMethod = null;
         {
            for (Method throwableMethod : throwableMethods) {
               boolean addSuppressedCondition = false;
               // The name must match and the method must take exactly one parameter of type
               // Throwable. singleOrNull gives null for zero or several parameters, which fails
               // the comparison.
               if (Intrinsics.areEqual(throwableMethod.getName(), "addSuppressed")) {
                  {
                     final Class<?>[] parameterTypes = throwableMethod.getParameterTypes();
                     Intrinsics.checkExpressionValueIsNotNull(parameterTypes, "it.parameterTypes");
                     final Class<?> singleElement = ArraysKt.singleOrNull(parameterTypes);

                     addSuppressedCondition = Intrinsics.areEqual(singleElement, Throwable.class);
                  }
               }

               if (addSuppressedCondition) {
                  selectedAddSuppressedMethod = throwableMethod;
                  break;
               }
            }
         }
         addSuppressedMethod = selectedAddSuppressedMethod;

         Method selectedGetSuppressedMethod = null;
         {
            for (Method throwableMethod : throwableMethods) {
               boolean getSuppressedCondition = false;
               // Matched by name only; the first public method named getSuppressed is taken.
               if (Intrinsics.areEqual(throwableMethod.getName(), "getSuppressed")) {
                  getSuppressedCondition = true;
               }

               if (getSuppressedCondition) {
                  selectedGetSuppressedMethod = throwableMethod;
                  break;
               }
            }
         }
         getSuppressedMethod = selectedGetSuppressedMethod;
      }
   }

   /**
    * The cast to T is unchecked and erased, so checked exceptions pass through without wrapping.
    * The RuntimeException return type lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }
}
