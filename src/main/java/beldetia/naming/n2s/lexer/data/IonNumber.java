/*
 * A locant whose value is a charge, printed with a sign, e.g. 2 as "+2" and -1 as "-1"; equality
 * requires an IonNumber.
 */
package beldetia.naming.n2s.lexer.data;

public class IonNumber extends Locant {
  public IonNumber(int charge){
     value = charge;
  }
  
  @Override
  public String toString(){
     String val = value > 0 ? "+" : "";
     val += Integer.toString(value);
     return val;
  }
  
  @Override
  public boolean equals(Object o){
     if(!(o instanceof IonNumber)){
        return false;
     }
     return super.equals(o);
  }
  
  @Override
  public int hashCode(){
     return super.hashCode();
  }
}
