/**
 * The values GameCanvas compares its checkValue0..checkValue7 with: entry i equals checkValue i.
 */
public class IntegrityTable
{
  public static final int[] checkTable = { 848, 26382, 3633, 7675, 3633, 38709, 60391, 38709 };
}
