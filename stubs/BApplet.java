// Stand-in for the early Processing library's BApplet host, written from riceball's calls on java.awt
// alone: the sketch draws into an offscreen image, and main() shows that image in a window, runs
// setup() once and loop() about 60 times a second, and passes the mouse and keys in.
import java.awt.*;
import java.awt.event.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class BApplet {
  public static final float PI=(float)Math.PI;
  public static final int POLYGON=0,ARROW=Cursor.DEFAULT_CURSOR,CROSS=Cursor.CROSSHAIR_CURSOR,MOVE=Cursor.MOVE_CURSOR;
  public static final int UP=KeyEvent.VK_UP,DOWN=KeyEvent.VK_DOWN;
  public int width,height,mouseX,mouseY;
  public boolean mousePressed,keyPressed;
  public char key; // the typed character, or the key code of a key that types none
  BufferedImage frame;
  Graphics2D graphics;
  Component window;
  Color fill=Color.white,stroke=Color.black;
  Path2D.Float shape;
  Deque<AffineTransform> matrices=new ArrayDeque<>();
  long start=System.currentTimeMillis();

  void setup(){}
  void loop(){}

  void size(int w,int h){
    width=w;height=h;
    frame=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
    graphics=frame.createGraphics();
    graphics.setStroke(new BasicStroke(0)); // one screen pixel wide at any scale
  }
  BImage loadImage(String name){
    try(InputStream in=getClass().getResourceAsStream("/"+name)){
      BufferedImage b=ImageIO.read(in);
      BImage img=new BImage();
      img.width=b.getWidth();img.height=b.getHeight();
      img.pixels=b.getRGB(0,0,img.width,img.height,null,0,img.width);
      return img;
    }catch(IOException e){throw new UncheckedIOException(e);}
  }
  void image(BImage img,int x,int y,int w,int h){
    BufferedImage b=new BufferedImage(img.width,img.height,BufferedImage.TYPE_INT_ARGB);
    b.setRGB(0,0,img.width,img.height,img.pixels,0,img.width);
    graphics.drawImage(b,x,y,w,h,null);
  }
  // the old library's .vlw.gz bitmap fonts are not shipped: AWT's font of the name before the first '.'
  Font loadFont(String name){
    return new Font(name.substring(0,name.indexOf('.')),Font.PLAIN,12);
  }
  void textFont(Font font,float size){graphics.setFont(font.deriveFont(size));}
  void textSize(float size){graphics.setFont(graphics.getFont().deriveFont(size));}
  void text(String s,float x,float y){
    graphics.setColor(fill);
    graphics.drawString(s,x,y);
  }
  // from low up to, not including, high
  float random(float low,float high){
    float v=low+(float)Math.random()*(high-low);
    return v==high?low:v;
  }
  int millis(){return (int)(System.currentTimeMillis()-start);}
  float sqrt(float a){return (float)Math.sqrt(a);}
  float cos(float a){return (float)Math.cos(a);}
  float sin(float a){return (float)Math.sin(a);}
  void background(int r,int g,int b){
    graphics.setColor(new Color(r,g,b));
    graphics.fillRect(0,0,width,height);
  }
  void fill(int argb){fill=new Color(argb,true);}
  void fill(int r,int g,int b){fill=new Color(r,g,b);}
  void stroke(int r,int g,int b){stroke=new Color(r,g,b);}
  void noStroke(){stroke=null;}
  void draw(Shape s){
    graphics.setColor(fill);
    graphics.fill(s);
    if(stroke!=null){graphics.setColor(stroke);graphics.draw(s);}
  }
  // x,y is the top-left corner of the box
  void rect(float x,float y,float w,float h){draw(new Rectangle2D.Float(x,y,w,h));}
  void ellipse(float x,float y,float w,float h){draw(new Ellipse2D.Float(x,y,w,h));}
  void line(float x1,float y1,float x2,float y2){
    if(stroke!=null){graphics.setColor(stroke);graphics.draw(new Line2D.Float(x1,y1,x2,y2));}
  }
  /**
   * The kind argument is ignored: every shape becomes one filled, closed outline. Processing's
   * beginShape, by contrast, uses the kind to choose points, lines, triangles or polygons.
   */
  void beginShape(int kind){shape=null;}
  void vertex(float x,float y){
    if(shape==null){shape=new Path2D.Float();shape.moveTo(x,y);}
    else shape.lineTo(x,y);
  }
  void endShape(){
    shape.closePath();
    draw(shape);
  }
  void push(){matrices.push(graphics.getTransform());}
  void pop(){graphics.setTransform(matrices.pop());}
  void translate(float x,float y){graphics.translate(x,y);}
  void scale(float s){graphics.scale(s,s);}
  void cursor(int kind){
    if(window!=null)window.setCursor(Cursor.getPredefinedCursor(kind));
  }
  String join(int[] a,String sep){
    return Arrays.stream(a).mapToObj(String::valueOf).collect(Collectors.joining(sep));
  }
  void saveStrings(String file,String[] lines){
    try{Files.write(Paths.get(file),Arrays.asList(lines));}
    catch(IOException e){throw new UncheckedIOException(e);}
  }

  public static void main(String[] args) throws Exception{
    BApplet app=(BApplet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
    app.setup();
    Canvas c=new Canvas(){
      public void paint(Graphics g){g.drawImage(app.frame,0,0,null);}
      public void update(Graphics g){paint(g);}
    };
    c.setPreferredSize(new Dimension(app.width,app.height));
    app.window=c;
    MouseAdapter m=new MouseAdapter(){
      public void mousePressed(MouseEvent e){app.mousePressed=true;}
      public void mouseReleased(MouseEvent e){app.mousePressed=false;}
      public void mouseMoved(MouseEvent e){app.mouseX=e.getX();app.mouseY=e.getY();}
      public void mouseDragged(MouseEvent e){mouseMoved(e);}
    };
    c.addMouseListener(m);
    c.addMouseMotionListener(m);
    c.addKeyListener(new KeyAdapter(){
      public void keyPressed(KeyEvent e){
        app.keyPressed=true;
        app.key=e.getKeyChar()==KeyEvent.CHAR_UNDEFINED?(char)e.getKeyCode():e.getKeyChar();
      }
      public void keyReleased(KeyEvent e){app.keyPressed=false;}
    });
    Frame f=new Frame(args[0]);
    f.addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent e){System.exit(0);}
    });
    f.add(c);
    f.pack();
    f.setResizable(false);
    f.setVisible(true);
    c.requestFocus();
    for(;;){
      EventQueue.invokeAndWait(()->{app.loop();c.repaint();});
      Thread.sleep(16);
    }
  }
}
