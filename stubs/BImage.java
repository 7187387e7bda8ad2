// Stand-in for the early Processing library's BImage: only the members that riceball reads.
public class BImage {
  public int width,height;
  public int[] pixels; // ARGB, row by row
}
