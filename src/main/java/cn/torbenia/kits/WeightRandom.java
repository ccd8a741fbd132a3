package cn.torbenia.kits;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 权重随机
 */
public class WeightRandom<T> {
    // Keys are running totals of the weights, so each key is the upper bound of one object's share
    // of the range.
    private final TreeMap<Integer, T> weightMap = new TreeMap<>();
    private Map<Integer, String> map = null; //权重表
    // Built once from the current keys and cached for this instance until the next add or clear.
    // Values are cast to String, so this suits only String objects.
    public Map<Integer, String> getHostNoAndWeight(){
        if(map==null){
            map=new TreeMap<Integer, String>();
            Iterator<Map.Entry<Integer, T>> it = weightMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, T> entry = it.next();
                map.put(entry.getKey(),
                        (String) entry.getValue());
            }
        }
        return map;
    }

    public static <T> WeightRandom<T> create() {
        return new WeightRandom<T>();
    }
    private WeightRandom() { }

    // Weights of zero or less are ignored. Example: add(a,3) then add(b,5) gives keys 3 and 8.
    public void add(T obj, int weight) {
        if (weight > 0){
            int lastWeight = weightMap.size() == 0 ? 0 : weightMap.lastKey();//权重键最大的，就是总区间
            weightMap.put(weight + lastWeight, obj);
            map = null;
        }
    }
    public void clear() {
        weightMap.clear();
        map = null;
    }

    // Throws NoSuchElementException if nothing was added.
    public T next() {
        int randomWeight = (int)(weightMap.lastKey() * Math.random());
        // The lower key is excluded, so with keys 3 and 8, draws 0 to 2 pick a and draws 3 to 7
        // pick b, which gives 3/8 and 5/8.
        SortedMap<Integer, T> tailMap = weightMap.tailMap(randomWeight, false);
        return weightMap.get(tailMap.firstKey());
    }
}
