/*
 * Enumerates every permutation of 0..n-1 in lexicographic order through a chain of nested
 * iterators that share one int array. Each level writes one position from the values still free
 * there, and its child, built over the remaining values, fills the later positions. When the child
 * runs out, the level advances and builds a fresh child; the root is exhausted once its own
 * counter passes its list.
 */
package beldetia.math.discrete;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class PermutationIterator {

  //An ikervaltozo olyan erteket tartalmaz.
  //amelyeknek ki kell kerulniuk az altal
  //eloallitott permutaciokban
  private MyIntVec numbers;

  //Ennek a PermutationIterator-nak az altal
  //eloallitott aktualis permutacio
  private int[] actualPermutations = null;

  //Amelyik "node"-nak ez az atributuma
  //igaz, az a node volt eloszor meghivva.
  //Az eppen soron levo permutaciot ekkor
  //felkell inicializalnia.
  //Csakis a "root" PermutationIterator
  //tudja hasznalni ezt az atributumot.
  private boolean doInit = false;

  private PermutationIterator myPermutations = null;

  /**
   * Index in numbers of the value this level places next; reaching numbers.size() means this level
   * is exhausted.
   */
  private int counter = 0;

  private int myIndex = 0;

  public PermutationIterator(int n) {
    actualPermutations = new int[n];
    numbers = new MyIntVec(n);
    for (int i = 0; i < n; i++) {
      actualPermutations[i] = i;
      numbers.add(i);
    }
    init();
  }

  private PermutationIterator(MyIntVec numbers, int[] actual, boolean init) {
    this.actualPermutations = actual;
    this.doInit = init;
    this.numbers = numbers;
    init();
  }

  private PermutationIterator(MyIntVec numbers, int counter, int[] actual, boolean init) {
    this.doInit = init;
    this.actualPermutations = actual;
    this.numbers = numbers;
    this.counter = counter;
    initRemove();
  }

  private void init() {
    // The position this level writes follows from how many values are left, e.g. for n=3 the root
    // with 3 values writes index 0 and its child with 2 values writes index 1.
    myIndex = actualPermutations.length - numbers.size();
    MyIntVec lessNumber = (MyIntVec) numbers.clone();
    if (lessNumber.size() > 1) {
      // The first child omits numbers[0] because counter starts at 0, so that value is placed at
      // myIndex first.
      lessNumber.remove(0);
      myPermutations = new PermutationIterator(lessNumber, actualPermutations, doInit);
    }

    doInit = false;
  }

  private void initRemove() {
    myIndex = actualPermutations.length - numbers.size();
    for (int i = 0; i < numbers.size(); i++) {
      System.err.print(" " + numbers.get(i));
    }
    System.err.println();
    MyIntVec lessNumber = (MyIntVec) numbers.clone();
    if (lessNumber.size() > 1) {
      lessNumber.remove(counter);
      myPermutations = new PermutationIterator(lessNumber, lessNumber.size() - 1, actualPermutations, doInit);
    }
    doInit = false;
  }

  public void reset() {
    // Only the root restarts; rebuilding its child chain from the first value is enough because
    // every next overwrites all positions.
    if (myIndex == 0) {
      counter = 0;
      init();
    }
  }

  public boolean hasNext() {
    boolean ok = counter < numbers.size();
    return ok;
  }

  public int[] next() {
    boolean ok = counter < numbers.size();
    if (!ok) {
      throw new NoSuchElementException("No more permutations.");
    }
    actualPermutations[myIndex] = numbers.get(counter);
    if (myPermutations != null) {
      myPermutations.next();
      // For n=3 the first call writes 0,1,2. The leaf over [2] is then spent, so its parent moves
      // on and builds a leaf over [1], while the root keeps counter 0. The second call yields
      // 0,2,1 and spends the root's child too, so the root moves to value 1.
      if (!myPermutations.hasNext()) {
        counter++;
        ok = counter < numbers.size();
        if (ok) {
          MyIntVec lessNumber = (MyIntVec) numbers.clone();
          // Removing from a clone leaves this level's list intact, e.g. numbers [0,1,2] with
          // counter 1 gives a child over [0,2].
          lessNumber.remove(counter);
          myPermutations = new PermutationIterator(lessNumber, actualPermutations, doInit);
        }
      }
    } else {
      counter++;
    }


    // The copy is needed because the shared array is overwritten by the next call.
    int[] ret = new int[actualPermutations.length];
    System.arraycopy(actualPermutations, 0, ret, 0, ret.length);
    return ret;
  }


  // int list storing each value wrapped in a one-element array
  private class MyIntVec {

    public ArrayList numbers = null;

    MyIntVec() {
    }

    MyIntVec(int n) {
      numbers = new ArrayList(n);
    }


    public void add(int element) {
      numbers.add(new int[]{element});
    }

    public int get(int index) {
      int[] num = (int[]) numbers.get(index);
      return num[0];
    }

    public int remove(int index) {
      int[] num = (int[]) numbers.remove(index);
      return num[0];
    }

    public int size() {
      return numbers.size();
    }

    @Override
    public Object clone() {
      MyIntVec newIntVec = new MyIntVec();
      // The clone gets its own ArrayList, so removals on it never change the source list.
      newIntVec.numbers = (ArrayList) numbers.clone();
      return newIntVec;
    }
  }
}
