class LinkedNode {
  public String text;
  public SpriteSheet image;
  public int count;
  public LinkedNode next;

  LinkedNode() { }
}
