/**
 * Singly linked node holding a name, sprite sheet and flags.
 */
class LinkedNode {
  public String name;
  public SpriteSheet sprite;
  public int flags;
  public LinkedNode next;

  LinkedNode() { }
}
