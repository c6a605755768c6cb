/*
 * Resolves a named property's setter and getter on a target object by reflection and keeps them
 * for subclasses, which push values through target, args and setter. The constructor looks up the
 * setter first, trying parameter types in an order chosen by the value type, then the no-argument
 * getter. Both lookups go through static per-class caches guarded by one shared lock, so later
 * instances on the same class and property skip the search.
 */
package app.animation;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.config2.Log2;

public abstract class ReflectiveProperty extends Animation2 {
   private String propertyName;
   private Class valueType = Float.class;
   protected Object target;
   protected Object[] args = new Object[1];
   protected Method setter = null;
   protected Method getter = null;
   static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
   // Parameter types tried, in order, when looking up a setter for each value type
   private static Class[] floatTypes;
   private static Class[] intTypes;
   private static Class[] doubleTypes;
   private static final HashMap<Class, HashMap<String, Method>> setterCache;
   private static final HashMap<Class, HashMap<String, Method>> getterCache;

   /**
    * The value type sets the setter's candidate order and may be replaced by the parameter type
    * that matched.
    */
   public ReflectiveProperty(Object target, String propertyName, Class valueType) {
      this.target = target;
      this.propertyName = propertyName;
      this.valueType = valueType;
      this.loadSetter(target.getClass());
      this.loadGetter(target.getClass());
   }

   /**
    * Capitalizes only the first letter, e.g. set and width give setWidth; a null or empty name
    * yields the bare prefix.
    */
   static String toMethodName(String prefix, String propertyName) {
      String methodName = prefix;
      if (propertyName != null && propertyName.length() != 0) {
         methodName = prefix + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
      }

      return methodName;
   }

   /**
    * Public methods, inherited ones included, are tried before the class's own declared ones,
    * which are made accessible; null comes back when nothing matches.
    */
   private Method findMethod(Class clazz, String prefix, Class valueType) {
      String methodName = toMethodName(prefix, this.propertyName);
      Method method = null;
      if (valueType == null) {
         try {
            method = clazz.getMethod(methodName, (Class[])null);
         } catch (NoSuchMethodException e) {
            try {
               method = clazz.getDeclaredMethod(methodName, (Class[])null);
               method.setAccessible(true);
            } catch (NoSuchMethodException e1) {
               Log2.log("PropertyValuesHolder, Couldn't find no-arg method for property " + this.propertyName + ": " + e);
            }
         }
      } else {
         Class[] args = new Class[1];
         int index = 0;
         Class[] typeVariants;
         // Any other value type is tried as the only candidate.
         if (!this.valueType.equals(Float.class)) {
            if (this.valueType.equals(Integer.class)) {
               typeVariants = intTypes;
            } else if (this.valueType.equals(Double.class)) {
               typeVariants = doubleTypes;
            } else {
               typeVariants = new Class[]{this.valueType};
            }
         } else {
            typeVariants = floatTypes;
         }

         // The outer loop runs once; the inner one returns the first match, e.g. Float on a class
         // with only setX(double) misses float and Float, then matches double, which becomes the
         // value type.
         while (true) {
            while (index < typeVariants.length) {
               Class candidate = typeVariants[index];
               args[0] = candidate;

               try {
                  method = clazz.getMethod(methodName, args);
                  this.valueType = candidate;
                  return method;
               } catch (NoSuchMethodException e) {
                  try {
                     method = clazz.getDeclaredMethod(methodName, args);
                     method.setAccessible(true);
                     this.valueType = candidate;
                     return method;
                  } catch (NoSuchMethodException e1) {
                     ++index;
                  }
               }
            }

            Log2.log("PropertyValuesHolder, Couldn't find setter/getter for property " + this.propertyName + " with value type " + this.valueType);
            break;
         }
      }

      return method;
   }

   private void loadGetter(Class clazz) {
      this.getter = this.getCachedMethod(clazz, getterCache, "get", null);
   }

   /**
    * Keyed by class, then property name, but not value type, so the first setter found for a pair
    * is reused for any later value type and a cache hit leaves valueType as passed. A null result
    * is stored too, yet reads back as missing, so the search repeats.
    */
   private Method getCachedMethod(Class clazz, HashMap<Class, HashMap<String, Method>> cache, String prefix, Class valueType) {
      Method method = null;

      try {
         // One write lock covers lookup, search and insert, so threads cannot race to fill the
         // same entry.
         this.lock.writeLock().lock();
         HashMap<String, Method> methodMap = cache.get(clazz);
         if (methodMap != null) {
            method = methodMap.get(this.propertyName);
         }

         if (method == null) {
            Method method2 = this.findMethod(clazz, prefix, valueType);
            method = method2;
            if (methodMap == null) {
               methodMap = new HashMap();
               cache.put(clazz, methodMap);
            }

            methodMap.put(this.propertyName, method2);
         }
      } finally {
         this.lock.writeLock().unlock();
      }

      return method;
   }

   void loadSetter(Class clazz) {
      this.setter = this.getCachedMethod(clazz, setterCache, "set", this.valueType);
   }

   static {
      // Each list leads with its own type's primitive and boxed forms, then falls back to the
      // other numeric types.
      Class[] types = new Class[]{Float.TYPE, Float.class, Double.TYPE, Integer.TYPE, Double.class, Integer.class};
      floatTypes = types;
      types = new Class[]{Integer.TYPE, Integer.class, Float.TYPE, Double.TYPE, Float.class, Double.class};
      intTypes = types;
      types = new Class[]{Double.TYPE, Double.class, Float.TYPE, Integer.TYPE, Float.class, Integer.class};
      doubleTypes = types;
      setterCache = new HashMap();
      getterCache = new HashMap();
   }
}
