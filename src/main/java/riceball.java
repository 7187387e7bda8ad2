/**
 * Runs a soft-body platform game in which a ring of Verlet mass points, held together by distance
 * links, is steered by the mouse through stages read from images. loadStage classifies each stage
 * image pixel by pixel into the shared int table, and Ball.update checks every point against that
 * table each frame. Particles keeps a small pool of splash and debris dots. loop runs a state
 * machine of picture pages and play. setup must run first to load images and create the pool, and
 * loadStage must run before gameLoop so that ball, table, WIDTH and HEIGHT are set.
 */
public class riceball extends BApplet {
  int PAR_MAX=20;
  Particles pars;
  /**
   * Stores particles as parallel arrays indexed by slot; alives marks the slots in use, and a slot
   * is reused once its particle falls below the stage.
   */
  class Particles{
    float[] xs,ys,dxs,dys,sizes;
    int[] cols;
    boolean[] alives;
    Particles(){
      xs=new float[PAR_MAX];
      ys=new float[PAR_MAX];
      dxs=new float[PAR_MAX];
      dys=new float[PAR_MAX];
      sizes=new float[PAR_MAX];
      cols=new int[PAR_MAX];
      alives=new boolean[PAR_MAX];
      for(int i=0;i<PAR_MAX;i++){
        alives[i]=false;
      }
    }
    /**
     * Takes the first free slot in index order; when all PAR_MAX slots are alive, the particle is
     * dropped without notice.
     */
    void add(float x,float y,float dx,float dy,int col,float size){
      for(int i=0;i<PAR_MAX;i++){
        if(!alives[i]){
          alives[i]=true;
          xs[i]=x;
          ys[i]=y;
          dxs[i]=dx;
          dys[i]=dy;
          cols[i]=col;
          sizes[i]=size;
          break;
        }
      }
    }
    /**
     * Spawns n particles whose velocity components and size each vary by up to half the given
     * value, so size 0.25 yields sizes from 0.125 to 0.375; n of 0 spawns none.
     */
    void add(float x,float y,float dx,float dy,int col,float size,int n){
      for(int i=0;i<n;i++){
        add(x,y,dx+random(-dx*0.5f,dx*0.5f),dy+random(-dy*0.5f,dy*0.5f),col,size+random(-size*0.5f,size*0.5f));
      }
    }
    void update(){
      for(int i=0;i<PAR_MAX;i++){
        if(alives[i]){
          xs[i]+=dxs[i];
          ys[i]+=dys[i];
          dys[i]+=0.01f;
          // Only falling past the bottom frees a slot; particles that leave by a side stay alive
          // until they drop.
          if(ys[i]>HEIGHT){
            alives[i]=false;
          }
        }
      }
    }
    void draw(){
      noStroke();
      for(int i=0;i<PAR_MAX;i++){
        if(alives[i]){
          fill(cols[i]);
          ellipse(xs[i],ys[i],sizes[i],sizes[i]);
        }
      }
    }
  }
  /**
   * Linear blend: f=0 gives a, f=1 gives b, and f=0.05 moves 5% of the way from a to b.
   */
  float interp(float a,float b,float f){
    return a*(1-f)+b*f;
  }
  
  /**
   * Mutable 2D vector; most methods overwrite this and return it so calls can chain, as in new
   * Vec().sub(a,b).
   */
  class Vec{
    float x,y;
    Vec set(float px,float py){
      x=px;  y=py;
      return this;
    }
    float length(){
      return sqrt(x*x+y*y);
    }
    float distance(Vec a){
      float dx=x-a.x,dy=y-a.y;
      return sqrt(dx*dx+dy*dy);
    }
    Vec   add(Vec a,Vec b){
      x=a.x+b.x;  y=a.y+b.y;
      return this;
    }
    Vec   add(Vec a){
      x+=a.x;  y+=a.y;
      return this;
    }
    Vec   sub(Vec a,Vec b){
      x=a.x-b.x;  y=a.y-b.y;
      return this;
    }
    Vec   sub(Vec a){
      x-=a.x;  y-=a.y;
      return this;
    }
    Vec   mul(Vec a,float b){
      x=a.x*b;  y=a.y*b;
      return this;
    }
    Vec   mul(float a){
      x*=a;  y*=a;
      return this;
    }
    Vec   div(Vec a,float b){
      x=a.x/b;  y=a.y/b;
      return this;
    }
    Vec   div(float a){
      x/=a;  y/=a;
      return this;
    }
    Vec   dup(){
      return new Vec(x,y);
    }
    Vec   assign(Vec a){
      x=a.x;  y=a.y;
      return this;
    }
    // moves this point and a symmetrically so that their distance approaches w
    void  adjust(Vec a,float w){
      // Worked case: points 2 apart with w=3 give d=1, so each moves 0.5 along their line and the
      // gap becomes 3; coincident points are skipped because normalising would divide by zero.
      Vec dv=new Vec().sub(a,this);
      float le=dv.length(),d=w-le;
      if(le==0)return ;
      dv.div(le);
      dv.mul(d*0.5f);
      sub(dv);
      a.add(dv);
    }
    /**
     * The first line flips f so the result runs from a at f=0 to b at f=1.
     */
    void  interp(Vec a,Vec b,float f){
      f=1-f;
      x=a.x*f+b.x*(1-f);
      y=a.y*f+b.y*(1-f);
    }
    /**
     * Moves this toward a by fraction f, e.g. f=0.2 closes a fifth of the gap.
     */
    void  interp(Vec a,float f){
      f=1-f;
      x=x*f+a.x*(1-f);
      y=y*f+a.y*(1-f);
    }
    Vec(){
      x=0;
      y=0;
    }
    Vec(float px,float py){
      x=px;
      y=py;
    }
  }

  /**
   * Velocity is rebuilt each step as pos minus prev, so anything that shifts pos alone changes the
   * next velocity.
   */
  class MassPoint{
    Vec pos,prev,vel;
    /**
     * Shifting pos and prev together moves the point without giving it speed.
     */
    void trans(Vec v){
      pos.add(v);
      prev.add(v);
    }
    // Verlet step with damping
    void update(){
      vel.sub(pos,prev);
      prev.assign(pos);
      // Keeps 99% of the motion, so a free point loses about 1% of its speed per frame.
      vel.mul(0.99f);
      pos.add(vel);
    }
    void adjust(MassPoint p,float w){
      pos.adjust(p.pos,w);
    }
    MassPoint(){}
    MassPoint(Vec p){
      pos=new Vec();  prev=new Vec();  vel=new Vec();
      pos.assign(p);
      prev.assign(p);
      vel.set(0,0);
    }
    /**
     * pre becomes the initial velocity: prev is set to p minus pre, so pos minus prev equals pre.
     */
    MassPoint(Vec p,Vec pre){
      pos=new Vec();  prev=new Vec();  vel=new Vec();
      pos.assign(p);
      prev.sub(pos,pre);
      vel.sub(pos,prev);
    }
  }

  class MassPointLink{
    MassPoint a,b;
    float d;
    void adjust(){
      a.adjust(b,d);
    }
    /**
     * k scales the rest length; Ball passes its scale here to shrink or inflate the whole body.
     */
    void adjust(float k){
      a.adjust(b,d*k);
    }
    MassPointLink(){
    }
    MassPointLink(MassPoint a0,MassPoint b0){
      a=a0;
      b=b0;
      d=a.pos.distance(b.pos);
    }
    MassPointLink(MassPoint a0,MassPoint b0,float d0){
      a=a0;
      b=b0;
      d=d0;
    }
  }
  /**
   * pts[0] is the centre, pts[1] and pts[2] lie on a horizontal chord through it, and pts[3]
   * onward form the outer ring; every pair is linked so the shape holds.
   */
  class Ball{
    MassPoint[] pts;
    MassPointLink[] links;
    float scale;
    boolean goal;
    
    void trans(Vec v){
      for(int i=0;i<pts.length;i++){
        pts[i].trans(v);
      }
    }
    /**
     * Only pos moves, so the push becomes velocity at the next MassPoint.update; gameLoop applies
     * 0.005 downward each frame as gravity.
     */
    void addForce(Vec f){
      for(int i=0;i<pts.length;i++){
        pts[i].pos.add(f);
      }
    }
    /**
     * Outline from the ring points, then a dark patch joining ring points 5 to 7 on the upper arc
     * with the two chord points.
     */
    void draw(){
      fill(255,255,255);
      stroke(0,0,0);
      beginShape(POLYGON);
      for(int i=3;i<pts.length;i++){
        vertex(pts[i].pos.x,pts[i].pos.y);
      }
      endShape();

      fill(0,0,0);
      beginShape(POLYGON);
      vertex(pts[5].pos.x,pts[5].pos.y);
      vertex(pts[6].pos.x,pts[6].pos.y);
      vertex(pts[7].pos.x,pts[7].pos.y);
      vertex(pts[2].pos.x,pts[2].pos.y);
      vertex(pts[1].pos.x,pts[1].pos.y);
      endShape();
    }
    void update(){
      int goal_cnt=0;
      for(int i=0;i<pts.length;i++){
        // A point that leaves the stage rectangle goes back to its previous position.
        if(pts[i].pos.x<0){
          pts[i].pos.assign(pts[i].prev);
        }
        if(pts[i].pos.y<0){
          pts[i].pos.assign(pts[i].prev);
        }
        if(pts[i].pos.x>WIDTH){
          pts[i].pos.assign(pts[i].prev);
        }
        if(pts[i].pos.y>HEIGHT){
          pts[i].pos.assign(pts[i].prev);
        }
        // pull the point back out of walls, giving up after a few tries
        for(int n=0;;){
          int ix=(int)(pts[i].pos.x),iy=(int)(pts[i].pos.y);
          // Wall: pos is pulled toward prev and the cell is tested again. While the point rises, x
          // moves back only 5%, so it slides along a ceiling; otherwise both axes are halved.
          // After six tries the point reverts to prev.
          if(table[iy*WIDTH+ix]==1){
            if(pts[i].vel.y<0){
              pts[i].pos.x=interp(pts[i].pos.x,pts[i].prev.x,0.05f);
              pts[i].pos.y=interp(pts[i].pos.y,pts[i].prev.y,0.5f);
            }
            else{
              pts[i].pos.x=interp(pts[i].pos.x,pts[i].prev.x,0.5f);
              pts[i].pos.y=interp(pts[i].pos.y,pts[i].prev.y,0.5f);
            }
            n++;
            if(n>5){
              pts[i].pos.assign(pts[i].prev);
              break;
            }
          }
          else if(table[iy*WIDTH+ix]==2){
            goal_cnt++;
            break;
          }
          else if(table[iy*WIDTH+ix]==3){
            // Water damps the motion by moving pos 20% back toward prev; a splash spawns only when
            // prev lies outside the water, on entry.
            pts[i].pos.interp(pts[i].prev,0.2f);
            ix=(int)(pts[i].prev.x);iy=(int)(pts[i].prev.y);
            if(table[iy*WIDTH+ix]!=3){
              pars.add(pts[i].pos.x,pts[i].pos.y,pts[i].vel.x*0.2f,pts[i].vel.y*0.2f-0.2f,0xff8080ff,0.5f);
            }
            break;
          }
          else if(table[iy*WIDTH+ix]>=4&&table[iy*WIDTH+ix]<100){
            // The cell gains 100 times the point's speed: speed 0.3 adds 30 and spawns 30/20 = 1
            // particle. Once the value reaches 100, no branch matches, so the cell acts as empty
            // and is no longer drawn.
            pts[i].pos.assign(pts[i].prev);
            int dc=(int)(100*pts[i].vel.length());
            table[iy*WIDTH+ix]+=dc;
            pars.add(pts[i].pos.x,pts[i].pos.y,pts[i].vel.x*0.2f,pts[i].vel.y*0.2f-0.2f,0xffffee80,0.25f,dc/20);
            break;
          }
          else{
            break;
          }
        }
        // A point reverted to prev leaves this step with zero velocity.
        pts[i].update();
      }
      // Two relaxation passes per frame; one pass only partly settles links that conflict.
      adjust();
      adjust();
      // Inflation above 1 loses 10% of its excess per frame: 1.5, then 1.45, then 1.405.
      if(scale>1)scale=1+(scale-1)*0.9f;
      
      // With 15 points, 13 must be on goal cells in the same frame.
      if(goal_cnt>=pts.length-2)
        goal=true;
    }
    /**
     * Rotates the body by moving each ring point toward its next neighbour, the last wrapping to
     * pts[3], and the links then restore the shape; halving f means f=1 moves points halfway.
     */
    void turnR(float f){
      f=f*0.5f;
      pts[pts.length-1].pos.interp(pts[3].pos,f);
      for(int i=3;i<pts.length-1;i++){
        pts[i].pos.interp(pts[i+1].pos,f);
      }
      adjust();
    }
    void turnL(float f){
      f=f*0.5f;
      pts[3].pos.interp(pts[pts.length-1].pos,f);
      // Mirror of turnR: walks downward so each point reads a neighbour that has not yet moved.
      for(int i=pts.length-1;i>3;i--){
        pts[i].pos.interp(pts[i-1].pos,f);
      }
      adjust();
    }
    void adjust(){
      {for(int i=0;i<links.length;i++){
        links[i].adjust(scale);
      }}
    }
    /**
     * Builds the body around the origin: chord points 0.375 either side of centre and 12 ring
     * points at radius 0.75, starting at angle -PI and stepping PI/6.
     */
    Ball(){
      final int   pn=12;
      final float pr=0.75f;
      float pa=-PI;
      pts=new MassPoint[pn+3];
      pts[0]=new MassPoint(new Vec(0,0));
      pts[1]=new MassPoint(new Vec(-pr*0.5f,0));
      pts[2]=new MassPoint(new Vec(+pr*0.5f,0));
      for(int i=3;i<pts.length;i++){
        pts[i]=new MassPoint(new Vec(cos(pa)*pr,sin(pa)*pr));
        pa+=2*PI/pn;
      }
      scale=1;
      goal=false;
      // Each unordered pair is linked once, so 15 points give 105 links, each with its rest length
      // measured here.
      links=new MassPointLink[pts.length*(pts.length-1)/2];
      for(int i=0,n=0;i<pts.length;i++){for(int j=i+1;j<pts.length;j++){
          links[n++]=new MassPointLink(pts[i],pts[j]);
      }}

      // shuffle the links
      for(int i=0;i<links.length;i++){
        MassPointLink t;
        t=links[i];
        // The cast picks an index from i to the last link, so each slot swaps with itself or a
        // later one; this keeps the relaxation order from following point numbering.
        int ai=(int)(random(i,links.length));
        links[i]=links[ai];
        links[ai]=t;
      }
    }
  }
  
  Ball ball;
  /**
   * Cell codes, row-major with stride WIDTH; 65536 cells bound the stage area, e.g. 256 by 256.
   */
  int[] table;
  int   WIDTH=0;
  int   HEIGHT=0;
  int   stage_num=0;
  {
    table=new int[65536];
  }
  int        state=0;
  BImage[] images;
  /**
   * Previous-frame input, compared with the n values to find presses and releases.
   */
  boolean   pmousePressed=false;
  boolean       pkeyPressed=false;
  boolean   nmousePressed=false;
  boolean       nkeyPressed=false;
  int       time=0;
  int       finished_time=0;
  float     SCALE=10;
  
  BImage[] stages;
  // map pixel colours: white=wall(1), green=start, red=goal(2), blue=water(3), yellow=breakable(4)
  void loadStage(){
    // Each load builds a fresh Ball and rebuilds the table from the image, so a retry also
    // restores broken blocks.
    ball=new Ball();
    BImage st=stage_images[stage_num];
    WIDTH=st.width;
    HEIGHT=st.height;
    // Without a start pixel, the ball starts at cell 0,0; with several, the last in scan order
    // wins.
    int startx=0,starty=0;
    for(int y=0;y<HEIGHT;y++){for(int x=0;x<WIDTH;x++){
        if(st.pixels[y*WIDTH+x]==0xffffffff)
          table[y*WIDTH+x]=1;
        else if(st.pixels[y*WIDTH+x]==0xff00ff00){
          startx=x;starty=y;table[y*WIDTH+x]=0;
        }
        else if(st.pixels[y*WIDTH+x]==0xffff0000)
          table[y*WIDTH+x]=2;
        else if(st.pixels[y*WIDTH+x]==0xff0000ff)
          table[y*WIDTH+x]=3;
        else if(st.pixels[y*WIDTH+x]==0xffffff00)
          table[y*WIDTH+x]=4;
        else
          table[y*WIDTH+x]=0;
    }}
    ball.trans(new Vec(0.5f+startx,0.5f+starty));
  }
  void nextStage(){
    // After the last stage, play ends and the finish time is recorded.
    if( stage_num==stage_images.length-1 ){
      state++;
      finished_time=millis();
      return ;
    }
    stage_num=stage_num+1;
    loadStage();
  }
  
  BImage[] stage_images;
  
  void loadImages(){
    // Images 0 to 3 serve states 0 to 3 and images 4 to 10 serve states 7 to 13, so this order
    // sets the page order.
    images=new BImage[11];
    images[0]=loadImage("r1.gif");
    images[1]=loadImage("r2.gif");
    images[2]=loadImage("r3.gif");
    images[3]=loadImage("r4.gif");
    images[4]=loadImage("r5.gif");
    images[5]=loadImage("r6.gif");
    images[6]=loadImage("r9.gif");
    images[7]=loadImage("r11.gif");
    images[8]=loadImage("r10.gif");
    images[9]=loadImage("r7.gif");
    images[10]=loadImage("r8.gif");
    stage_images=new BImage[25];
    for(int i=0;i<stage_images.length;i++){
      stage_images[i]=loadImage((i+1)+".gif");
    }
  }
  
  void setup(){
    size(250,250);
    textFont(loadFont("Futura-ExBlack.vlw.gz"),20);
    loadImages();
    pars=new Particles();
    state=0;
  }
  
  /**
   * Writes the stage pixel data into out.txt as Java statements that rebuild stage_images, five
   * lines per stage.
   */
  void saveImages(){
    String alldata="";
    alldata+="stage_images=new BImage["+(stage_images.length)+"];\n";
    for(int a=0;a<stage_images.length;a++){
      alldata+="stage_images["+(a)+"]=new BImage();\n";
      alldata+="color[] img"+a+"={"+join(stage_images[a].pixels,",")+"};\n";
      alldata+="stage_images["+(a)+"].pixels=img"+a+";\n";
      alldata+="stage_images["+(a)+"].width="+stage_images[a].width+";\n";
      alldata+="stage_images["+(a)+"].height="+stage_images[a].height+";\n";
    }
    saveStrings("out.txt",new String[]{alldata});
  }
  
  // states: 0-3 intro pages, 4 start, 5 playing, 6 complete, 7-13 ending pages
  void loop(){
    // Input is sampled once per frame, so gameLoop and the state checks see the same values.
    nmousePressed=mousePressed;
    nkeyPressed=keyPressed;
    background(80,80,80);
    if(state<4){
      image(images[state],0,0,width,height);
      if(nmousePressed&&!pmousePressed)
        state=state+1;
  }else if(state==4){
    time=millis();
    stage_num=0;
    loadStage();
    state=state+1;
  }else if(state==5){
    gameLoop();
  }else if(state==6){
    cursor(ARROW);
    textSize(32);
    fill(0,0,0);
    rect(0,76,width,32);
    // White text at two offsets with red drawn between them gives an outline.
    fill(255,255,255);
    text("ALL COMPLETE!",20,100);
    fill(255,255,255);
    text("ALL COMPLETE!",22,102);
    fill(255,0,0);
    text("ALL COMPLETE!",21,101);
    // No zero padding: 125000 ms gives m=2 and s=5, shown as 2:5.
    int s,m;s=((finished_time-time)/1000)%60;m=((finished_time-time)/1000)/60;
    fill(0,0,0);
    rect(0,120,width,32);
    fill(255,255,255);
    text("YOUR TIME "+m+":"+s,20,145);
    if(nmousePressed&&!pmousePressed)
      state=state+1;
  }else if(state<14){
    image(images[state-3],0,0,width,height);
    if(nmousePressed&&!pmousePressed)
      state=state+1;
  }
  else{
    state=0;
  }
  stroke(255,0,0);
  line(width-1,0,width-1,height-1);
  line(0,0,0,height-1);
  line(0,0,width-1,0);
  line(0,height-1,width-1,height-1);
  // Saved last, so the next frame's edge checks compare against this frame.
  pkeyPressed=nkeyPressed;
  pmousePressed=nmousePressed;
}
void gameLoop(){
  if(mousePressed){
    cursor(CROSS);
  }else{
    cursor(MOVE);
  }
  push();
  // Zoom eases 5% per frame toward 20 or 5 screen pixels per cell.
  if(keyPressed&&key==UP) SCALE=interp(SCALE,20,0.05f);
  else if(keyPressed&&key==DOWN)    SCALE=interp(SCALE,5,0.05f);
  translate(width/2,height/2);
  push();
  scale(SCALE);
  // Puts the ball centre at mid-screen, so the camera follows the ball.
  translate(-ball.pts[0].pos.x,-ball.pts[0].pos.y);
  ball.draw();
  for(int y=0;y<HEIGHT;y++){for(int x=0;x<WIDTH;x++){
      if(table[y*WIDTH+x]==0){
      }else if(table[y*WIDTH+x]==1){
        fill(128,100,80);
        rect(x,y,1,1);
      }else if(table[y*WIDTH+x]==2){
        noStroke();
        fill(255,255,255);
        rect(x,y,1,1);
        stroke(0,0,0);
      }else if(table[y*WIDTH+x]==3){
        noStroke();
        fill(80,80,255);
        rect(x,y,1,1);
        stroke(0,0,0);
      }else if(table[y*WIDTH+x]>=4&&table[y*WIDTH+x]<100){
        // Darkens as damage builds: value 4 draws (254,198,148), and value 60 draws (240,170,120).
        fill(255-table[y*WIDTH+x]/4,200-table[y*WIDTH+x]/2,150-table[y*WIDTH+x]/2);
        rect(x,y,1,1);
      }
  }}
  fill(128,100,80);{for(int y=0;y<HEIGHT+1;y++){
    rect(-1,y,1,1);
    rect(WIDTH,y,1,1);
  }}{for(int x=0;x<WIDTH+1;x++){
    rect(x,-1,1,1);
    rect(x,HEIGHT,1,1);
  }}
  ball.addForce(new Vec(0,0.005f));
  ball.update();
  // Dead zone of 2*SCALE pixels either side of centre. With width 250 and SCALE 10, turning left
  // goes from strength 1 at x=0 down to 0 at x=105, and turning right rises from 0 at 145 to 1 at
  // 250.
  if(mouseX<(width/2-SCALE*2)){
    ball.turnL(1-mouseX/(width/2-SCALE*2));
  }else if(mouseX>(width/2+SCALE*2)){
    ball.turnR((mouseX-(width/2+SCALE*2))/(width/2-SCALE*2));
  }
  // Holding the button shrinks rest lengths to 75%; releasing sets 150%, which Ball.update relaxes
  // back to 1, so the body springs.
  if(nmousePressed){
    ball.scale=0.75f;
  }
  if(!nmousePressed&&pmousePressed){
    ball.scale=1.5f;
  }

  pars.update();
  pars.draw();
  pop();
  pop();
  fill(40,40,40);
  rect(0,14,width,16);
  stroke(0,0,0);
  // Retry is hit within 24 pixels of (width/2, 24), and releasing the button there reloads the
  // stage.
  if(sqrt((mouseX-width/2)*(mouseX-width/2)+(mouseY-24)*(mouseY-24))<24){
    fill(128,128,180);
    ellipse(width/2-24,0,48,48);
    if(!nmousePressed&&pmousePressed){
      loadStage();
    }
  }else{
    fill(80,80,120);
    ellipse(width/2-24,0,48,48);
  }
  // On the last stage, nextStage switches to the completion state.
  if(ball.goal)nextStage();
  if(nkeyPressed&&!pkeyPressed&&(key=='n'||key=='N'))
    nextStage();
    fill(255,255,255);
    textSize(22);
    text("Retry",width/2-24,28);
    fill(255,255,255);
    textSize(22);
    text("STAGE "+(stage_num+1),10,28);
    int s,m;s=((millis()-time)/1000)%60;m=(millis()-time)/1000/60;
    fill(255,255,255);
    text("TIME "+m+":"+s,width*0.62f,28);
  }
}
